/*
 * Drives MeltaNexSDK end to end under Robolectric. Before each test, WorkManager is started, a
 * MockWebServer answers every POST with responseCode, the SDK's ingestUrl is pointed at it, and
 * the tables are emptied. Each test then initialises the SDK and reads the posted JSON arrays
 * through receivedEvents. It waits for the dispatch work through awaitWork before checking the
 * remaining rows. MeltaNexSDK is an object, so its fields carry from test to test unless a test
 * resets them.
 */
package com.meltanex.sdk

import android.os.Looper
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.meltanex.sdk.attribution.ReferrerManager
import com.meltanex.sdk.identity.IdentityManager
import com.meltanex.sdk.network.EventWorker
import com.meltanex.sdk.storage.AppDatabase
import com.meltanex.sdk.storage.EventEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.PlayInstallReferrerService
import stubs.WorkManagerStartup
import java.util.concurrent.TimeUnit

/**
 * The SDK as an app drives it, against the stand-ins of stubs/ and a local ingest API.
 */
@RunWith(RobolectricTestRunner::class)
class MeltaNexSDKTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The same singleton database the SDK writes to, so tests can read and seed the SDK's rows
     * directly.
     */
    private val dao = AppDatabase.getDatabase(app).eventDao()
    /**
     * The dispatcher reads this field on every request, so a test sets it before any event is
     * sent.
     */
    private var responseCode = 200

    @Before
    fun setUp() {
        WorkManagerStartup.initialize(app)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(responseCode)
        }
        server.start()
        MeltaNexSDK.ingestUrl = server.url("/v1/events/ingest").toString()
        // Rows left by an earlier test would otherwise be picked up as pending and sent.
        io { AppDatabase.getDatabase(app).clearAllTables() }
    }

    @After
    fun tearDown() {
        server.shutdown()
        // The wrapper fields live on the SDK object, so later tests would otherwise see them in
        // setup.
        MeltaNexSDK.wrapperType = null
        MeltaNexSDK.wrapperVersion = null
    }

    @Test
    fun initialisedSdkDeliversFirstOpenAndTrackedEventsToTheIngestApi() {
        PlayInstallReferrerService("utm_source=news", 1_700_000_000L, 1_700_000_100L).register(app)
        MeltaNexSDK.wrapperType = "flutter"
        MeltaNexSDK.wrapperVersion = "3.1.0"
        MeltaNexSDK.initialize(app, "key-1", "pixel-1", isDebug = true)
        // Lets the bound referrer service answer, so FirstOpen is tracked before Purchase.
        idleMainLooper()
        MeltaNexSDK.trackEvent("Purchase", mapOf("value" to 9.5))

        // Keyed by name, so the check does not depend on the events' order or on how many requests
        // carried them.
        val events = receivedEvents(2).associateBy { it["event"] }
        awaitWork()
        val firstOpen = events.getValue("FirstOpen")
        val purchase = events.getValue("Purchase")
        assertEquals("utm_source=news", data(firstOpen)["installReferrer"])
        assertEquals(1_700_000_000.0, data(firstOpen)["referrerClickTimestampSeconds"])
        assertEquals(9.5, data(purchase)["value"])
        // The referrer captured for FirstOpen comes back as saved attribution in later events.
        assertEquals("install_referrer", (data(purchase)["attribution"] as Map<*, *>)["source"])
        assertEquals(IdentityManager(app).getVisitorId(), purchase["visitor_id"])
        assertEquals(firstOpen["session_id"], purchase["session_id"])
        assertEquals("pixel-1", purchase["pixel_id"])
        // The environment is "development" because initialize was given isDebug = true.
        assertEquals(
            mapOf("sdk_version" to "1.0.9", "sdk_type" to "android", "environment" to "development",
                "wrapper_type" to "flutter", "wrapper_version" to "3.1.0"),
            purchase["setup"]
        )
        val device = purchase["device"] as Map<*, *>
        assertEquals("robolectric", device["manufacturer"])
        assertEquals(app.packageName, (device["app_info"] as Map<*, *>)["package_name"])
        assertTrue(ShadowLog.getLogsForTag("MeltaNexSDK").any { it.type == Log.DEBUG })
        assertEquals(emptyList<EventEntity>(), io { dao.getPendingEvents(50) })
    }

    @Test
    fun failedPostKeepsTheRowsWithARetryCountedAndSyncingCleared() {
        // Every POST gets a 500, so dispatch takes the failure path.
        responseCode = 500
        // With FirstOpen already marked sent, no referrer event is posted, so only Signup reaches
        // the server.
        ReferrerManager(app).setFirstOpenSent(true)
        MeltaNexSDK.initialize(app, "key-1", "pixel-1")
        MeltaNexSDK.trackEvent("Signup")

        val event = receivedEvents(1).single()
        awaitWork()
        assertEquals("production", (event["setup"] as Map<*, *>)["environment"])
        // The row is pending again, so its syncing flag was cleared, and it was kept rather than
        // deleted.
        val row = io { dao.getPendingEvents(50) }.single()
        assertEquals("Signup" to 1, row.eventName to row.retryCount)
        assertTrue(ShadowLog.getLogsForTag("MeltaNexSDK").none { it.type == Log.DEBUG })
    }

    @Test
    fun oneDispatchSendsAtMostFiftyEvents() {
        ReferrerManager(app).setFirstOpenSent(true)
        io {
            // Timestamps 0 to 50 make these 51 rows older than the tracked event.
            repeat(51) {
                dao.insertEvent(EventEntity(eventName = "Old", timestamp = it.toLong(), properties = "{}",
                    visitorId = "v", sessionId = "s", pixelId = "p"))
            }
        }
        MeltaNexSDK.initialize(app, "key-1", "pixel-1")
        MeltaNexSDK.trackEvent("New")

        // One tracked event queues one dispatch, which posts the 50 oldest rows (timestamps 0 to
        // 49) in one request.
        assertEquals(50, receivedEvents(1).size)
        awaitWork()
        // The Old row with timestamp 50 and the New row stay pending, oldest first.
        assertEquals(listOf("Old", "New"), io { dao.getPendingEvents(50) }.map { it.eventName })
    }

    @Test
    fun workerWithoutApiKeyFails() {
        // No input data, so the worker has no API key.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<EventWorker>().build())

        // awaitWork finds the work through the tag WorkManager adds for the worker's class name.
        assertEquals(listOf(WorkInfo.State.FAILED), awaitWork().map { it.state })
    }

    @Test
    fun firstOpenIsSentOnce() {
        PlayInstallReferrerService("utm_source=ad", 1L, 2L).register(app)
        // The second initialize finds FirstOpen marked sent and skips the capture.
        repeat(2) {
            MeltaNexSDK.initialize(app, "key-1", "pixel-1")
            idleMainLooper()
        }

        assertEquals("utm_source=ad", data(receivedEvents(1).single())["installReferrer"])
        awaitWork()
        // No second FirstOpen request arrives within 200 ms.
        assertEquals(null, server.takeRequest(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun unavailableReferrerServiceSendsNoFirstOpenAndLeavesItForLater() {
        PlayInstallReferrerService("utm_source=ad", 1L, 2L).register(app)
        // bindService to the referrer component now fails, so the client never gets the referrer.
        shadowOf(app).declareComponentUnbindable(PlayInstallReferrerService.COMPONENT)
        MeltaNexSDK.initialize(app, "key-1", "pixel-1")
        idleMainLooper()

        // The flag stays unset, so a later start can try the capture again.
        assertEquals(false, ReferrerManager(app).isFirstOpenSent())
    }

    @Test
    fun firstOpenReportsAnUnsupportedReferrerApi() {
        // No referrer service is registered here, yet FirstOpen is still posted, carrying the
        // client's status.
        MeltaNexSDK.initialize(app, "key-1", "pixel-1")
        idleMainLooper()

        assertEquals("feature_not_supported", data(receivedEvents(1).single())["status"])
    }

    private fun data(event: Map<String, Any>) = event["data"] as Map<*, *>

    private fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * WorkManager starts its workers from the main looper, which the test thread drives.
     */
    private fun receivedEvents(count: Int): List<Map<String, Any>> {
        // Polls up to 200 times with a 50 ms wait, about ten seconds, pumping the main looper each
        // time so queued work can start. The returned list can hold more than count events,
        // because a single request may carry a whole batch.
        val events = mutableListOf<Map<String, Any>>()
        repeat(200) {
            if (events.size >= count) return events
            idleMainLooper()
            val request = server.takeRequest(50, TimeUnit.MILLISECONDS) ?: return@repeat
            // Each POST must carry the API key given to initialize.
            assertEquals("key-1", request.getHeader("X-API-Key"))
            @Suppress("UNCHECKED_CAST")
            events += Gson().fromJson(request.body.readUtf8(), List::class.java) as List<Map<String, Any>>
        }
        // fail throws, so the return below only satisfies the declared type.
        fail("the ingest API received ${events.size} of $count events")
        return events
    }

    private fun awaitWork(): List<WorkInfo> {
        repeat(200) {
            idleMainLooper()
            val work = WorkManager.getInstance(app).getWorkInfosByTag(EventWorker::class.java.name).get()
            // An empty list means the work is not queued yet, so the loop keeps waiting rather
            // than returning.
            if (work.isNotEmpty() && work.all { it.state.isFinished }) return work
            Thread.sleep(50)
        }
        fail("the dispatch work did not finish")
        return emptyList()
    }

    /**
     * Room refuses calls on the main thread, so DAO calls run on IO and block the test until done.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
}
