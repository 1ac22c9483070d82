/*
 * Stores the configuration and builds the identity, session, referrer, attribution and database
 * helpers in initialize, then turns each trackEvent call into a stored row and a background send.
 * trackEvent takes the session and visitor ids and any saved attribution, turns the properties
 * into JSON in an EventEntity, and then, on an IO coroutine, inserts the row and queues a unique
 * WorkManager job that runs EventWorker with the API key. initialize must run first: trackEvent
 * reads lateinit fields, which throw before they are set. initialize also starts the referrer
 * capture, whose callback tracks FirstOpen through the same trackEvent path.
 */
package com.meltanex.sdk

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import com.meltanex.sdk.attribution.AttributionManager
import com.meltanex.sdk.attribution.ReferrerManager
import com.meltanex.sdk.events.BMEvent
import com.meltanex.sdk.identity.IdentityManager
import com.meltanex.sdk.identity.SessionManager
import com.meltanex.sdk.network.EventWorker
import com.meltanex.sdk.storage.AppDatabase
import com.meltanex.sdk.storage.EventEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The SDK's start: an app calls initialize once, in Application.onCreate, then trackEvent.
 */
object MeltaNexSDK {

    private const val TAG = "MeltaNexSDK"
    private const val FIRST_OPEN_EVENT = "FirstOpen"
    private const val DISPATCH_WORK_NAME = "bm_event_dispatch"

    private lateinit var appContext: Context
    private lateinit var apiKey: String
    private lateinit var pixelId: String
    private var isDebug: Boolean = false

    private lateinit var identityManager: IdentityManager
    private lateinit var sessionManager: SessionManager
    private lateinit var referrerManager: ReferrerManager
    private lateinit var attributionManager: AttributionManager
    private lateinit var database: AppDatabase

    private val gson = Gson()
    /**
     * Dispatchers.IO because Room blocks and refuses the main thread. SupervisorJob keeps the
     * scope usable after one launch fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set by a cross-platform wrapper; sent in each event's setup when not null.
     */
    var wrapperType: String? = null
    var wrapperVersion: String? = null

    /**
     * The ingest API's URL; when null, events go to EventDispatcher's own.
     */
    var ingestUrl: String? = null

    fun initialize(context: Context, apiKey: String, pixelId: String, isDebug: Boolean = false) {
        appContext = context.applicationContext
        this.apiKey = apiKey
        this.pixelId = pixelId
        this.isDebug = isDebug

        identityManager = IdentityManager(appContext)
        sessionManager = SessionManager(appContext)
        referrerManager = ReferrerManager(appContext)
        attributionManager = AttributionManager(appContext)
        database = AppDatabase.getDatabase(appContext)
        logD("Initialized for pixel $pixelId")

        // ReferrerManager skips the capture once FirstOpen is marked sent.
        referrerManager.captureReferrer { payload ->
            trackEvent(FIRST_OPEN_EVENT, payload)
            // trackEvent only launches the insert, so this flag is set before the FirstOpen row is
            // stored.
            referrerManager.setFirstOpenSent(true)
        }
    }

    fun trackEvent(eventName: String, properties: Map<String, Any> = emptyMap()) {
        // The session id is read before the activity time is updated, so the idle gap is measured
        // from the previous event.
        val sessionId = sessionManager.getSessionId()
        sessionManager.updateLastActivity()

        // The caller's map is copied, not changed. A caller key named "attribution" is overwritten
        // when attribution is saved.
        val eventProperties = properties.toMutableMap()
        attributionManager.getAttribution()?.let { eventProperties["attribution"] = it }

        val event = BMEvent(
            eventName = eventName,
            properties = eventProperties,
            visitorId = identityManager.getVisitorId(),
            sessionId = sessionId
        )
        // pixelId and isDebug are copied into each row here, so a later initialize does not change
        // rows already built.
        val entity = EventEntity(
            eventName = event.eventName,
            timestamp = event.timestamp,
            properties = gson.toJson(event.properties),
            visitorId = event.visitorId,
            sessionId = event.sessionId,
            pixelId = pixelId,
            isDebug = isDebug
        )
        // trackEvent returns before the row is stored. If the insert fails, the error is logged,
        // the event is dropped and no dispatch is queued.
        scope.launch {
            try {
                database.eventDao().insertEvent(entity)
                logD("Tracked $eventName")
                enqueueDispatch()
            } catch (e: Exception) {
                logE("Failed to store event $eventName", e)
            }
        }
    }

    /**
     * Unique work that appends, so that two dispatches never overlap.
     */
    private fun enqueueDispatch() {
        // EventWorker reads the key from its input data. workerWithoutApiKeyFails shows the work
        // ends FAILED without it.
        val request = OneTimeWorkRequestBuilder<EventWorker>()
            .setInputData(workDataOf(EventWorker.KEY_API_KEY to apiKey))
            .build()
        // Each stored event appends one more dispatch to the chain. Each run sends up to one
        // batch, so later runs can find nothing pending. A failed or cancelled chain is replaced
        // rather than inherited.
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(DISPATCH_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Logs only in debug mode.
     */
    fun logD(message: String) {
        // isDebug stays false until initialize sets it, so earlier calls log nothing.
        if (isDebug) Log.d(TAG, message)
    }

    fun logE(message: String, throwable: Throwable? = null) {
        // Errors are logged whatever isDebug is.
        Log.e(TAG, message, throwable)
    }
}
