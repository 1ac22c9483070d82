package com.meltanex.sdk

import android.util.Log

object MeltaNexSDK {

    private const val TAG = "MeltaNexSDK"

    private var isDebug: Boolean = false

    /**
     * Set by a cross-platform wrapper; sent in each event's setup when not null.
     */
    var wrapperType: String? = null
    var wrapperVersion: String? = null

    /**
     * Logs only in debug mode.
     */
    fun logD(message: String) {
        if (isDebug) Log.d(TAG, message)
    }

    fun logE(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
