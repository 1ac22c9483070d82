package com.meltanex.sdk.identity

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.TimeUnit

class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Held only in memory, so a restarted process always starts a new session, even though the
     * last-activity time is persisted.
     */
    private var currentSessionId: String? = null

    fun getSessionId(): String {
        val now = System.currentTimeMillis()
        val lastActivity = prefs.getLong(KEY_LAST_ACTIVITY, 0L)

        // Check if the current session is still valid
        if (currentSessionId != null && (now - lastActivity) <= SESSION_TIMEOUT) {
            // Reading the ID does not extend the session; callers must call updateLastActivity.
            return currentSessionId!!
        }

        // If session expired or doesn't exist, generate a new one
        return generateNewSessionId()
    }

    fun updateLastActivity() {
        prefs.edit().putLong(KEY_LAST_ACTIVITY, System.currentTimeMillis()).apply()
    }

    private fun generateNewSessionId(): String {
        val newId = UUID.randomUUID().toString()
        currentSessionId = newId
        // Stamping activity here lets an immediate next call reuse this ID.
        updateLastActivity() // Start tracking activity for the new session
        return newId
    }

    companion object {
        private const val PREFS_NAME = "bm_sdk_session"
        private const val KEY_LAST_ACTIVITY = "bm_last_activity"
        private val SESSION_TIMEOUT = TimeUnit.MINUTES.toMillis(30) // 30 minutes
    }
}
