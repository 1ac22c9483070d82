// Stand-in for the Play Store's install referrer service, a host service on a device that is
// not rebuilt here. It answers the install referrer client with the referrer it is given, and
// register() makes Robolectric bind the client to it.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class PlayInstallReferrerService(
    private val referrer: String,
    private val clickTimestampSeconds: Long,
    private val installBeginTimestampSeconds: Long
) : IGetInstallReferrerService.Stub() {

    override fun c(request: Bundle): Bundle = Bundle().apply {
        putString("install_referrer", referrer)
        putLong("referrer_click_timestamp_seconds", clickTimestampSeconds)
        putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds)
        putBoolean("google_play_instant", false)
    }

    fun register(application: Application) {
        val playStoreApp = ApplicationInfo().apply { packageName = PLAY_STORE_PACKAGE }
        val playStore = PackageInfo().apply {
            packageName = PLAY_STORE_PACKAGE
            longVersionCode = MIN_PLAY_STORE_VERSION
            applicationInfo = playStoreApp
            services = arrayOf(ServiceInfo().apply {
                packageName = PLAY_STORE_PACKAGE
                name = COMPONENT.className
                applicationInfo = playStoreApp
            })
        }
        shadowOf(application.packageManager).installPackage(playStore)
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, this)
    }

    companion object {
        private const val PLAY_STORE_PACKAGE = "com.android.vending"
        val COMPONENT = ComponentName(PLAY_STORE_PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        private const val MIN_PLAY_STORE_VERSION = 80837300L
    }
}
