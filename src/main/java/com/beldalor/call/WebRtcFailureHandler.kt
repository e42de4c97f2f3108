/*
 * Ends the given call with the stored reason and notifies the remote side.
 */
package com.beldalor.call

internal class WebRtcFailureHandler(
    private val manager: VoiceCallManager,
    private val callId: String,
    private val reason: String,
) {
    suspend fun run() {
        manager.endCallInternal(callId, notifyRemote = true, reason = reason)
    }
}
