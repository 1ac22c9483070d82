/*
 * Checks that the visitor id is stored and shared across instances, and that a session id is kept
 * while activity continues. The session is replaced after more than 30 idle minutes, and a new
 * SessionManager instance starts a new one.
 */
package com.meltanex.sdk.identity

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IdentityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun visitorIdSurvivesARestart() {
        // Two instances stand for two app starts; both read the same stored visitor id.
        assertEquals(IdentityManager(app).getVisitorId(), IdentityManager(app).getVisitorId())
    }

    @Test
    fun sessionLastsWhileActiveAndRenewsAfterThirtyIdleMinutesOrInANewProcess() {
        val sessions = SessionManager(app)
        val first = sessions.getSessionId()
        sessions.updateLastActivity()
        assertEquals(first, sessions.getSessionId())

        // Backdating the last activity by 31 minutes passes the 30-minute idle limit.
        app.getSharedPreferences("bm_sdk_session", Context.MODE_PRIVATE).edit()
            .putLong("bm_last_activity", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31)).commit()
        val renewed = sessions.getSessionId()
        assertNotEquals(first, renewed)
        // The renewed id is kept on the next read.
        assertEquals(renewed, sessions.getSessionId())
        // A fresh SessionManager does not reuse the renewed id.
        assertNotEquals(renewed, SessionManager(app).getSessionId())
    }
}
