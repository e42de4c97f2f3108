package com.beldalor.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.subscribeVideoTracks(engine: WebRtcCallEngine, manager: VoiceCallManager) {
    // Each subscriber runs in its own coroutine, so neither blocks the other.
    launch { VideoTrackSubscription(engine, manager).run() }
    // StateFlow collection never completes; it runs until the scope is cancelled.
    launch { engine.remoteVideoTrack.collect(RemoteVideoTrackCollector(manager)) }
}
