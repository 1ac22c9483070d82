/*
 * Sends locally stored events to the ingest endpoint in batches. dispatchBatch reads up to
 * BATCH_SIZE pending rows through EventDao, flags them as syncing and calls sendEvents. sendEvents
 * builds one JSON object per event, holding SDK setup, a device snapshot and the parsed
 * properties, and posts the array with the API key header. A successful response deletes the
 * batch, while any failure clears the syncing flag and increments each row's retry count.
 */
package com.meltanex.sdk.network

import android.content.Context
import com.meltanex.sdk.MeltaNexSDK
import com.meltanex.sdk.identity.DeviceManager
import com.meltanex.sdk.storage.EventDao
import com.meltanex.sdk.storage.EventEntity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fetches events from the local database and dispatches them
 * to the backend.
 */
class EventDispatcher(
    context: Context,
    private val apiKey: String,
    private val eventDao: EventDao
) {
    private val gson = Gson()
    /**
     * This is built once, so every event this dispatcher sends carries the same device and app
     * snapshot.
     */
    private val deviceManager = DeviceManager(context)
    /**
     * One client is reused across batches and shares its connection pool.
     */
    private val okHttpClient = OkHttpClient()

    suspend fun dispatchBatch() = withContext(Dispatchers.IO) {
        // 1. Fetch a batch of pending events
        val eventsToSend = eventDao.getPendingEvents(BATCH_SIZE)
        if (eventsToSend.isEmpty()) {
            return@withContext // Nothing to send
        }

        // 2. Mark events as "syncing"
        val eventIds = eventsToSend.map { it.id }
        // The syncing flag is set before the request. The failure branch resets it to false, and
        // on success the rows are deleted instead.
        eventDao.markEventsAsSyncing(eventIds, true)

        // 3. Send the batch to the network
        MeltaNexSDK.logD("Dispatching batch of ${eventsToSend.size} events")
        
        // This catch also covers building the payload, such as Gson failing on a malformed
        // properties string, which happens before the try inside sendEvents.
        val success = try {
            sendEvents(eventsToSend)
        } catch (e: Exception) {
            MeltaNexSDK.logE("Exception during event dispatch", e)
            false
        }

        if (success) {
            // 4. On success, delete the events from the database
            eventDao.deleteEvents(eventsToSend)
            MeltaNexSDK.logD("Successfully dispatched batch")
        } else {
            // 5. On failure, mark events as not syncing and increment retry count
            eventDao.markEventsAsSyncing(eventIds, false)
            eventDao.incrementRetryCount(eventIds)
            MeltaNexSDK.logE("Failed to dispatch batch, incremented retry count")
        }
    }

    /**
     * This is a blocking call that dispatchBatch runs on the IO dispatcher. It returns true only
     * for a 2xx status, and false for other replies or network errors.
     */
    private fun sendEvents(events: List<EventEntity>): Boolean {
        // Construct the payload
        val ingestRequest = events.map {
            val environment = when {
                it.isDebug -> "development"
                else -> "production"
            }

            val setupMap = mutableMapOf<String, Any>(
                "sdk_version" to "1.0.9",
                "sdk_type" to "android",
                "environment" to environment
            )

            // Add wrapper info if available
            // The wrapper keys are left out entirely when they are null, rather than sent as null.
            MeltaNexSDK.wrapperType?.let { setupMap["wrapper_type"] = it }
            MeltaNexSDK.wrapperVersion?.let { setupMap["wrapper_version"] = it }

            // Gson parses the properties string into a plain Map, so a JSON number 3 comes back as
            // the Double 3.0 and is sent that way.
            mapOf(
                "event_id" to it.id,
                "pixel_id" to it.pixelId,
                "event" to it.eventName,
                "timestamp" to it.timestamp,
                "visitor_id" to it.visitorId,
                "session_id" to it.sessionId,
                "event_type" to it.eventType,
                "setup" to setupMap,
                "device" to deviceManager.getDeviceInfo(),
                "data" to gson.fromJson(it.properties, Map::class.java)
            )
        }

        val jsonPayload = gson.toJson(ingestRequest)
        MeltaNexSDK.logD("Sending payload: $jsonPayload")

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonPayload.toRequestBody(mediaType)

        // A URL set on MeltaNexSDK.ingestUrl takes priority, and the built-in constant is used
        // when it is null.
        val request = Request.Builder()
            .url(MeltaNexSDK.ingestUrl ?: INGEST_URL)
            .post(requestBody)
            .addHeader("X-API-Key", apiKey) // Add the API Key header
            .build()

        try {
            // use closes the response on the normal return and when an exception is thrown.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    MeltaNexSDK.logE("Failed to ingest events: ${response.code} - ${response.message}")
                }
                return response.isSuccessful
            }
        } catch (e: Exception) {
            MeltaNexSDK.logE("Error sending events to API", e)
            return false
        }
    }

    companion object {
        private const val TAG = "EventDispatcher"
        /**
         * Each dispatchBatch call handles at most this many events, so a backlog of 120 takes
         * three calls: 50, 50, then 20.
         */
        private const val BATCH_SIZE = 50
        private const val INGEST_URL = "https://api.example/redis/v1/events/ingest"
    }
}
