/*
 * Checks that getPendingEvents skips syncing rows, orders by timestamp and honours the limit. It
 * also checks that incrementRetryCount adds one per call for each listed id and that deleteEvents
 * removes exactly the given rows. Every test starts from empty tables.
 */
package com.meltanex.sdk.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The storage rules that EventDispatcher rests on. Room refuses queries on the main thread,
 * which is the test thread under Robolectric, so each call runs on IO.
 */
@RunWith(RobolectricTestRunner::class)
class EventDaoTest {

    private lateinit var dao: EventDao

    @Before
    fun setUp() = io {
        val database = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
        database.clearAllTables()
        dao = database.eventDao()
    }

    @Test
    fun pendingEventsLeaveOutSyncingRowsAndComeOldestFirstUpToTheLimit() = io {
        // Inserted out of timestamp order, so ordering comes from the query, not from insertion.
        listOf(30L, 10L, 20L, 5L).forEach { dao.insertEvent(row("e$it", it)) }
        dao.markEventsAsSyncing(listOf("e5"), true)

        // e5 is the oldest but syncing, so a limit of 2 gives e10 and e20.
        assertEquals(listOf("e10", "e20"), dao.getPendingEvents(2).map { it.id })

        dao.markEventsAsSyncing(listOf("e5"), false)
        // With its flag cleared, e5 comes back first.
        assertEquals(listOf("e5", "e10", "e20", "e30"), dao.getPendingEvents(50).map { it.id })
    }

    @Test
    fun retryCountRisesAndDeletedRowsAreGone() = io {
        dao.insertEvent(row("a", 1L))
        dao.insertEvent(row("b", 2L))

        dao.incrementRetryCount(listOf("a"))
        dao.incrementRetryCount(listOf("a", "b"))
        // a was incremented twice and b once.
        assertEquals(listOf(2, 1), dao.getPendingEvents(50).map { it.retryCount })

        // A limit of 1 returns only a, the oldest row, and @Delete removes it by its primary key.
        dao.deleteEvents(dao.getPendingEvents(1))
        assertEquals(listOf("b"), dao.getPendingEvents(50).map { it.id })
    }

    private fun row(id: String, timestamp: Long) = EventEntity(
        id = id,
        eventName = "Test",
        timestamp = timestamp,
        properties = "{}",
        visitorId = "visitor",
        sessionId = "session",
        pixelId = "pixel"
    )

    private fun io(block: () -> Unit) = runBlocking(Dispatchers.IO) { block() }
}
