/*
 * Runs as a WorkManager job that sends one batch of stored events, using an API key passed in its
 * input data.
 */
package com.meltanex.sdk.network

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.meltanex.sdk.storage.AppDatabase

class EventWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    override suspend fun doWork(): Result {
        // Without a key nothing can be sent, so the job fails for good instead of retrying.
        val apiKey = inputData.getString(KEY_API_KEY) ?: return Result.failure()
        
        val database = AppDatabase.getDatabase(applicationContext)
        val eventDispatcher = EventDispatcher(
            context = applicationContext,
            apiKey = apiKey,
            eventDao = database.eventDao()
        )
        
        try {
            eventDispatcher.dispatchBatch()
            return Result.success()
        } catch (e: Exception) {
            Log.e("EventWorker", "Error dispatching events", e)
            // Any dispatch exception is logged, and WorkManager runs the job again later under its
            // backoff policy.
            return Result.retry()
        }
    }
    
    companion object {
        /**
         * Callers must store the API key under this input-data key when enqueuing.
         */
        const val KEY_API_KEY = "api_key"
    }
}
