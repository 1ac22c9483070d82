/*
 * Checks that AttributionManager migrates a referrer saved under a legacy key, keeps saved
 * attribution for 30 days from captured_timestamp and drops it afterwards. It also checks that an
 * empty save leaves the earlier attribution in place.
 */
package com.meltanex.sdk.attribution

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AttributionManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val attribution = AttributionManager(app)

    @Test
    fun legacyReferrerMigratesAndExpiresAfterThirtyDays() {
        // Writes the legacy key straight into the preferences file, as an older install would have
        // left it.
        app.getSharedPreferences("bm_sdk_attribution", Context.MODE_PRIVATE).edit()
            .putString("bm_install_referrer", "utm_source=mail").commit()
        val migrated = attribution.getAttribution()!!
        assertEquals("utm_source=mail" to "install_referrer", migrated["installReferrer"] to migrated["source"])

        val thirtyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
        // 60 seconds inside the 30-day window, so the attribution is still returned.
        attribution.saveAttribution(migrated + ("captured_timestamp" to thirtyDaysAgo + 60_000))
        assertEquals("utm_source=mail", attribution.getAttribution()!!["installReferrer"])
        // 60 seconds past the window, so getAttribution returns null.
        attribution.saveAttribution(migrated + ("captured_timestamp" to thirtyDaysAgo - 60_000))
        assertNull(attribution.getAttribution())
        // A second read also gives null, so expired attribution stays gone.
        assertNull(attribution.getAttribution())
    }

    @Test
    fun emptyAttributionIsIgnored() {
        attribution.saveAttribution(mapOf("campaign" to "spring"))
        attribution.saveAttribution(emptyMap())

        assertEquals("spring", attribution.getAttribution()!!["campaign"])
    }
}
