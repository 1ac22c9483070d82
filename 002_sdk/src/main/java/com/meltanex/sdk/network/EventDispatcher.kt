package com.meltanex.sdk.network

import android.content.Context
import android.util.Log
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

class EventDispatcher(
    context: Context,
    private val apiKey: String,
    private val eventDao: EventDao
) {
    private val gson = Gson()
    private val deviceManager = DeviceManager(context)
    private val okHttpClient = OkHttpClient()
    
    suspend fun dispatchBatch(): Unit = withContext(Dispatchers.IO) {
        val events = eventDao.getPendingEvents(BATCH_SIZE)
        
        // An empty queue returns before any flag change or network call.
        if (events.isEmpty()) {
            return@withContext
        }
        
        val eventIds = events.map { it.id }
        // The batch is flagged before the network call. The failure branch clears the flag and
        // counts a retry.
        eventDao.markEventsAsSyncing(eventIds, true)
        
        Log.d(TAG, "Dispatching batch of ${events.size} events")
        
        // Exceptions are turned into false so the flags are always reset. Otherwise the batch
        // would stay marked as syncing.
        val success = try {
            sendEvents(events)
        } catch (e: Exception) {
            Log.e(TAG, "Exception during event dispatch", e)
            false
        }
        if (success) {
            // Rows are deleted only after a 2xx response.
            eventDao.deleteEvents(events)
            Log.d(TAG, "Successfully dispatched batch")
        } else {
            eventDao.markEventsAsSyncing(eventIds, false)
            eventDao.incrementRetryCount(eventIds)
            Log.e(TAG, "Failed to dispatch batch, incremented retry count")
        }
    }
    
    private fun sendEvents(events: List<EventEntity>): Boolean {
        val eventsPayload = events.map { event ->
            val setup = mutableMapOf<String, Any>(
                "sdk_version" to "1.0.9",
                "sdk_type" to "android"
            )
            // The wrapper keys are left out entirely when they are null, rather than sent as null.
            MeltaNexSDK.wrapperType?.let { setup["wrapper_type"] = it }
            MeltaNexSDK.wrapperVersion?.let { setup["wrapper_version"] = it }
            
            // Properties are stored as a JSON string and parsed back, so they nest as an object.
            // Gson reads numbers as Double, so 3 is sent as 3.0.
            mapOf(
                "event_id" to event.id,
                "pixel_id" to event.pixelId,
                "event" to event.eventName,
                "timestamp" to event.timestamp,
                "visitor_id" to event.visitorId,
                "session_id" to event.sessionId,
                "event_type" to event.eventType,
                "setup" to setup,
                "device" to deviceManager.getDeviceInfo(),
                "data" to gson.fromJson(event.properties, Map::class.java)
            )
        }
        
        // The whole batch goes in one JSON array, so one request carries up to BATCH_SIZE (50)
        // events.
        val json = gson.toJson(eventsPayload)
        Log.d(TAG, "Sending payload: $json")
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = json.toRequestBody(mediaType)
        
        val request = Request.Builder()
            .url(INGEST_URL)
            .post(requestBody)
            .addHeader("X-API-Key", apiKey)
            .build()
        
        return try {
            // use closes the response body even when the status is not a success.
            okHttpClient.newCall(request).execute().use { response ->
                val success = response.isSuccessful
                if (!success) {
                    Log.e(TAG, "Failed to ingest events: ${response.code} - ${response.message}")
                }
                success
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending events to API", e)
            false
        }
    }
    
    companion object {
        private const val TAG = "EventDispatcher"
        private const val BATCH_SIZE = 50
        private const val INGEST_URL = "https://api.analytics-vendor.example/redis/v1/events/ingest"
    }
}
