/*
 * Gathers device, screen and app-package details once, when the object is built, and returns them
 * as a nested map. The Build and display values are read in the property initializers, and the
 * package details are read in the init block, so every later read returns that same snapshot.
 * getDeviceInfo puts the package fields under app_info and adds ISO 8601 copies of the two install
 * timestamps through formatIso8601.
 */
package com.meltanex.sdk.identity

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DeviceManager(context: Context) {

    /**
     * Keeping the application context, not the one passed in, means an Activity handed to the
     * constructor is not held by this object.
     */
    private val appContext = context.applicationContext
    private val resources: Resources = appContext.resources
    private val displayMetrics: DisplayMetrics = resources.displayMetrics

    // --- Device Info ---
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    val osVersion: String = Build.VERSION.RELEASE

    // --- Screen Info ---
    val screenWidth: Int = displayMetrics.widthPixels
    val screenHeight: Int = displayMetrics.heightPixels
    val density: Int = displayMetrics.densityDpi

    // --- App Info ---
    val packageName: String = appContext.packageName
    var versionName: String = ""
    var versionCode: Long = 0L
    var firstInstallTime: Long = 0L
    var lastUpdateTime: Long = 0L

    init {
        try {
            val packageManager = appContext.packageManager
            // API 33 and later take the PackageInfoFlags overload, and older releases use the
            // int-flag form; in both, 0 asks for no extra data.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            versionName = packageInfo.versionName ?: ""
            // On API 28 and up, longVersionCode carries the full 64-bit code, so both branches
            // yield a Long.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            firstInstallTime = packageInfo.firstInstallTime
            lastUpdateTime = packageInfo.lastUpdateTime
        } catch (e: Exception) {
            // App info stays at its defaults when the package lookup fails.
        }
    }

    fun getDeviceInfo(): Map<String, Any> {
        return mapOf(
            "manufacturer" to manufacturer,
            "model" to model,
            "os_version" to osVersion,
            "screen_width" to screenWidth,
            "screen_height" to screenHeight,
            "screen_density" to density,
            "app_info" to mapOf(
                "package_name" to packageName,
                "app_version" to versionName,
                "version_code" to versionCode,
                "first_install_time" to firstInstallTime,
                "first_install_time_iso" to formatIso8601(firstInstallTime),
                "last_update_time" to lastUpdateTime,
                "last_update_time_iso" to formatIso8601(lastUpdateTime)
            )
        )
    }

    /**
     * Non-positive times, such as the 0 left when the lookup fails, become an empty string. A new
     * formatter is made on each call and set to UTC, so the literal Z in the pattern is accurate.
     */
    private fun formatIso8601(timestamp: Long): String {
        if (timestamp <= 0) return ""
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestamp))
    }
}
