/*
 * Keeps one attribution record as a JSON map in private SharedPreferences, stamping it with its
 * capture time on save and dropping it once it is more than 30 days old on read. When no record
 * exists, getAttribution reads the raw install referrer from the same preferences file and key
 * that ReferrerManager writes, saves it as a new record, and then reads it again. clearAttribution
 * removes only the record, so expiry removes the referrer key separately.
 */
package com.meltanex.sdk.attribution

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class AttributionManager(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val TAG = "BMAttributionManager"
        private const val PREFS_NAME = "bm_sdk_attribution"
        private const val KEY_ACTIVE_ATTRIBUTION = "bm_active_attribution_data"
        private const val KEY_LEGACY_REFERRER = "bm_install_referrer"

        private const val KEY_CAPTURED_TIMESTAMP = "captured_timestamp"
        private const val KEY_CAPTURED_AT = "captured_at"
        // The comparison is strict: 30 × 86,400,000 = 2,592,000,000 ms, so a record exactly that
        // old is still returned.
        private val ATTRIBUTION_EXPIRY_MS = TimeUnit.DAYS.toMillis(30) // 30 days
    }

    /**
     * Saves attribution data as the active attribution.
     * Automatically enriches metadata with captured timestamp if missing.
     */
    fun saveAttribution(data: Map<String, Any>) {
        // An empty map writes nothing and leaves any earlier record in place.
        if (data.isEmpty()) return

        val enrichedData = data.toMutableMap()
        val currentTimestamp = System.currentTimeMillis()
        // Values already in the map are kept, and only missing ones take the current time.
        if (!enrichedData.containsKey(KEY_CAPTURED_TIMESTAMP)) {
            enrichedData[KEY_CAPTURED_TIMESTAMP] = currentTimestamp
        }
        if (!enrichedData.containsKey(KEY_CAPTURED_AT)) {
            enrichedData[KEY_CAPTURED_AT] = formatIso8601(currentTimestamp)
        }

        val jsonString = gson.toJson(enrichedData)
        // apply writes to disk in the background but updates the in-memory copy at once, which the
        // recursive read in getAttribution relies on.
        prefs.edit().putString(KEY_ACTIVE_ATTRIBUTION, jsonString).apply()
        Log.d(TAG, "Active attribution updated: $jsonString")
    }

    /**
     * Retrieves valid active attribution.
     * Falls back to the legacy stored install referrer when no active attribution exists.
     * Invalidates and purges attribution if older than 30 days.
     */
    fun getAttribution(): Map<String, Any>? {
        val jsonString = prefs.getString(KEY_ACTIVE_ATTRIBUTION, null)
        if (jsonString == null) {
            // Fallback to legacy install referrer storage
            val legacyReferrer = prefs.getString(KEY_LEGACY_REFERRER, null)
            if (!legacyReferrer.isNullOrEmpty()) {
                val legacyMap = mapOf(
                    "installReferrer" to legacyReferrer,
                    "source" to "install_referrer"
                )
                // Auto-migrate to unified attribution storage
                saveAttribution(legacyMap)
                // The second call finds the record just saved, so the recursion stops after one
                // level.
                return getAttribution()
            }
            return null
        }

        return try {
            val type = object : TypeToken<Map<String, Any>>() {}.type
            val mapData: Map<String, Any> = gson.fromJson(jsonString, type)

            // Gson reads untyped JSON numbers as Double, hence the Number cast; a missing,
            // non-numeric or zero timestamp leaves the record with no expiry.
            val capturedTimestamp = (mapData[KEY_CAPTURED_TIMESTAMP] as? Number)?.toLong() ?: 0L
            if (capturedTimestamp > 0) {
                val elapsedTime = System.currentTimeMillis() - capturedTimestamp
                if (elapsedTime > ATTRIBUTION_EXPIRY_MS) {
                    Log.d(TAG, "Active attribution expired (older than 30 days). Clearing.")
                    // The legacy referrer goes too, or the next call would migrate it afresh.
                    prefs.edit().remove(KEY_LEGACY_REFERRER).apply()
                    clearAttribution()
                    return null
                }
            }
            mapData
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing active attribution JSON", e)
            null
        }
    }

    /**
     * Clears active attribution.
     */
    fun clearAttribution() {
        prefs.edit().remove(KEY_ACTIVE_ATTRIBUTION).apply()
    }

    private fun formatIso8601(timestamp: Long): String {
        // A new formatter on each call means no SimpleDateFormat is shared, since that class is
        // not thread-safe; for example, timestamp 0 formats as 1970-01-01T00:00:00.000Z.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestamp))
    }
}
