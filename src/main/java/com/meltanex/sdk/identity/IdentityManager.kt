package com.meltanex.sdk.identity

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Manages the persistent visitor identity (bm_visitor_id) using SharedPreferences.
 */
class IdentityManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the persistent visitor ID.
     * If it doesn't exist, a new UUID is generated and saved.
     */
    fun getVisitorId(): String {
        // The ID survives restarts because it is stored; it is regenerated only when the stored
        // key is absent.
        var visitorId = prefs.getString(KEY_VISITOR_ID, null)
        if (visitorId == null) {
            visitorId = generateAndSaveVisitorId()
        }
        return visitorId
    }

    /**
     * Stores the visitor ID in SharedPreferences.
     */
    private fun setVisitorId(id: String?) {
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new value.
        prefs.edit().putString(KEY_VISITOR_ID, id).apply()
    }

    private fun generateAndSaveVisitorId(): String {
        val newId = UUID.randomUUID().toString()
        setVisitorId(newId)
        return newId
    }

    companion object {
        private const val PREFS_NAME = "bm_sdk_identity"
        private const val KEY_VISITOR_ID = "bm_visitor_id"
    }
}
