/*
 * Feeds the engine's local video track flow into the manager's call state.
 */
package com.beldalor.call

internal class VideoTrackSubscription(
    private val engine: WebRtcCallEngine,
    private val manager: VoiceCallManager,
) {
    suspend fun run() {
        engine.localVideoTrack.collect(LocalVideoTrackCollector(manager))
    }
}
