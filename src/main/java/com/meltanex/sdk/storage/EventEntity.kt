/*
 * Defines a Room row for one recorded event, with its properties held as one string beside
 * visitor, session and pixel identifiers.
 */
package com.meltanex.sdk.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Omitting id gives each instance a new random UUID key, and retryCount and isSyncing start at
 * zero and false.
 */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val eventName: String,
    val timestamp: Long,
    val properties: String,
    val visitorId: String,
    val sessionId: String,
    val pixelId: String,
    val eventType: String = "custom",
    val isDebug: Boolean = false,
    val retryCount: Int = 0,
    val isSyncing: Boolean = false
)
