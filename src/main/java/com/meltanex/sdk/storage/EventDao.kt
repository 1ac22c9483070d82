package com.meltanex.sdk.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

/**
 * Blocking queries: callers run them off the main thread, as EventDispatcher does on IO.
 */
@Dao
interface EventDao {

    @Insert
    fun insertEvent(event: EventEntity)

    /**
     * Rows not already being sent, oldest first.
     */
    @Query("SELECT * FROM events WHERE isSyncing = 0 ORDER BY timestamp ASC LIMIT :limit")
    fun getPendingEvents(limit: Int): List<EventEntity>

    @Query("UPDATE events SET isSyncing = :isSyncing WHERE id IN (:ids)")
    fun markEventsAsSyncing(ids: List<String>, isSyncing: Boolean)

    @Delete
    fun deleteEvents(events: List<EventEntity>)

    @Query("UPDATE events SET retryCount = retryCount + 1 WHERE id IN (:ids)")
    fun incrementRetryCount(ids: List<String>)
}
