/*
 * Wraps a single call-scoped onWebRtcConnected notification as a runnable suspend task.
 */
package com.beldalor.call

internal class WebRtcConnectedHandler(
    private val manager: VoiceCallManager,
    private val callId: String,
) {
    suspend fun run() {
        manager.onWebRtcConnected(callId)
    }
}
