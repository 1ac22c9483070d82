package com.meltanex.sdk.identity

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics

/**
 * Values are read once at construction and never refreshed, so a rotation or display change
 * afterwards is not reflected.
 */
class DeviceManager(context: Context) {
    
    private val resources: Resources = context.resources
    private val displayMetrics: DisplayMetrics = resources.displayMetrics
    
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    val osVersion: String = Build.VERSION.RELEASE
    val screenWidth: Int = displayMetrics.widthPixels
    val screenHeight: Int = displayMetrics.heightPixels
    /**
     * densityDpi is dots per inch, such as 420, not the scale factor.
     */
    val density: Int = (displayMetrics.densityDpi)
    
    fun getDeviceInfo(): Map<String, Any> {
        return mapOf(
            "manufacturer" to manufacturer,
            "model" to model,
            "os_version" to osVersion,
            "screen_width" to screenWidth,
            "screen_height" to screenHeight,
            "screen_density" to density
        )
    }
}
