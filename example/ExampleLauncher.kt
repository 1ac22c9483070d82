package com.meltanex.example

import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.meltanex.sdk.MeltaNexSDK
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PlayInstallReferrerService
import stubs.WorkManagerStartup
import java.util.concurrent.TimeUnit

/**
 * Starts ExampleApp under Robolectric, with the stand-ins of stubs/ and MockWebServer as the
 * ingest API, and prints each request the ingest API receives. Not part of the test suite:
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleLauncher.LaunchedApp::class)
class ExampleLauncher {

    class LaunchedApp : ExampleApp() {
        override fun onCreate() {
            WorkManagerStartup.initialize(this)
            val now = System.currentTimeMillis() / 1000
            PlayInstallReferrerService("utm_source=example&utm_medium=cpc", now - 120, now - 60).register(this)
            ingestApi.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse()
            }
            ingestApi.start()
            MeltaNexSDK.ingestUrl = ingestApi.url("/v1/events/ingest").toString()
            super.onCreate()
        }
    }

    @Test
    fun start() {
        val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
        // WorkManager starts its workers from the main looper; stop once the ingest API is quiet.
        var quietPolls = 0
        while (quietPolls < 30) {
            shadowOf(Looper.getMainLooper()).idle()
            val request = ingestApi.takeRequest(100, TimeUnit.MILLISECONDS)
            if (request == null) {
                quietPolls++
                continue
            }
            quietPolls = 0
            println("POST ${request.path}  X-API-Key: ${request.getHeader("X-API-Key")}")
            println(gson.toJson(JsonParser.parseString(request.body.readUtf8())))
        }
        ingestApi.shutdown()
    }

    companion object {
        val ingestApi = MockWebServer()
    }
}
