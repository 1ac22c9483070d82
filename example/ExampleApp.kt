package com.meltanex.example

import android.app.Application
import com.meltanex.sdk.MeltaNexSDK

/**
 * A host app's part: initialise the SDK once, in onCreate, then track events.
 */
open class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        MeltaNexSDK.initialize(this, apiKey = "example-api-key", pixelId = "example-pixel", isDebug = true)

        MeltaNexSDK.trackEvent("AppOpened")
        MeltaNexSDK.trackEvent("Purchase", mapOf("item" to "coffee", "price" to 3.5, "currency" to "EUR"))
    }
}
