/*
 * Copies each emitted remote video track, null included, into the manager's call state, leaving
 * other fields unchanged.
 */
package com.beldalor.call

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.webrtc.VideoTrack

internal class RemoteVideoTrackCollector(
    private val manager: VoiceCallManager,
) : FlowCollector<VideoTrack?> {
    override suspend fun emit(track: VideoTrack?) {
        manager._state.update { it.copy(remoteVideoTrack = track) }
    }
}
