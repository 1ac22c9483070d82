/*
 * Fetches the Play install referrer, stores the raw referrer string and hands the referrer details
 * to a callback supplied by the caller. Capture is gated by a first-open flag kept in the same
 * preferences file that the attribution store uses. captureReferrer only reads that flag, so the
 * caller must set it with setFirstOpenSent to stop later captures. Each capture opens a new
 * connection, and the listener builds a payload from the response code, invokes the callback and
 * then closes the connection.
 */
package com.meltanex.sdk.attribution

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

class ReferrerManager(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * This field is replaced on every captureReferrer call, and the listener reaches the client
     * through it.
     */
    private var referrerClient: InstallReferrerClient? = null

    companion object {
        private const val TAG = "BMReferrerManager"
        private const val PREFS_NAME = "bm_sdk_attribution"
        private const val KEY_IS_FIRST_OPEN_SENT = "bm_is_first_open_sent"
        private const val KEY_REFERRER_DATA = "bm_install_referrer"
    }

    /**
     * Check if FirstOpen has already been sent
     */
    fun isFirstOpenSent(): Boolean {
        return prefs.getBoolean(KEY_IS_FIRST_OPEN_SENT, false)
    }

    /**
     * Mark FirstOpen as sent
     */
    fun setFirstOpenSent(value: Boolean) {
        prefs.edit().putBoolean(KEY_IS_FIRST_OPEN_SENT, value).apply()
    }

    /**
     * Get the cached raw install referrer string
     */
    fun getStoredReferrerData(): String? {
        return prefs.getString(KEY_REFERRER_DATA, null)
    }

    private fun setStoredReferrerData(value: String) {
        prefs.edit().putString(KEY_REFERRER_DATA, value).apply()
    }

    /**
     * Connects to the Google Play Install Referrer API to fetch the install referrer.
     * Skipped if FirstOpen has already been sent.
     */
    fun captureReferrer(onCaptured: (Map<String, Any>) -> Unit) {
        // When the flag is set, onCaptured is never called.
        if (isFirstOpenSent()) {
            Log.d(TAG, "FirstOpen already sent, skipping referrer capture.")
            return
        }

        referrerClient = InstallReferrerClient.newBuilder(appContext).build()
        // The callback runs later from the listener, not before captureReferrer returns.
        referrerClient?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                val payloadMap = mutableMapOf<String, Any>()
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val response = referrerClient?.installReferrer
                            response?.let {
                                // These four fields come straight from the ReferrerDetails
                                // response; if the response is null, the payload stays empty and
                                // is still delivered.
                                payloadMap["installReferrer"] = it.installReferrer
                                payloadMap["referrerClickTimestampSeconds"] = it.referrerClickTimestampSeconds
                                payloadMap["installBeginTimestampSeconds"] = it.installBeginTimestampSeconds
                                payloadMap["googlePlayInstantParam"] = it.googlePlayInstantParam
                                
                                val rawReferrer = it.installReferrer
                                // The string is saved before onCaptured runs, so the callback can
                                // already read it through getStoredReferrerData.
                                setStoredReferrerData(rawReferrer)
                                
                                Log.d(TAG, "Referrer captured: $rawReferrer")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error retrieving referrer details", e)
                            // A failure part-way through may leave some fields set alongside the
                            // error flag.
                            payloadMap["error"] = "extraction_failed"
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.w(TAG, "Install Referrer API not supported on this device.")
                        payloadMap["status"] = "feature_not_supported"
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.w(TAG, "Install Referrer service unavailable.")
                        // onCaptured is not invoked in this case
                        referrerClient?.endConnection()
                        // Returning here skips both the callback and the closing block below, so
                        // the connection is closed first.
                        return
                    }
                    else -> {
                        Log.w(TAG, "Unknown response code from Referrer API: $responseCode")
                        payloadMap["status"] = "unknown_error"
                        // The raw number is passed along because no status is mapped for this
                        // code.
                        payloadMap["code"] = responseCode
                    }
                }

                // Send back the payload
                onCaptured(payloadMap)

                // Disconnect client to free up resources
                try {
                    // Errors while closing are logged rather than thrown back into the listener.
                    referrerClient?.endConnection()
                } catch (e: Exception) {
                    Log.e(TAG, "Error closing referrer connection", e)
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                // No reconnect is attempted; a later capture must call captureReferrer again,
                // which builds a new client.
                Log.d(TAG, "Install Referrer service disconnected.")
            }
        })
    }
}
