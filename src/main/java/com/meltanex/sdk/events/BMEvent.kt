/*
 * One analytics event with visitor and session IDs, properties and a retry counter.
 */
package com.meltanex.sdk.events

data class BMEvent(
    val eventName: String,
    val timestamp: Long = System.currentTimeMillis(),
    val properties: Map<String, Any> = emptyMap(),
    val visitorId: String,
    val sessionId: String,
    val retryCount: Int = 0
)
