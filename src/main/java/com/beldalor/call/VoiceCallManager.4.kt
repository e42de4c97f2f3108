package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VoiceCallManager(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(VoiceCallState())


    // region WebRTC signaling
    private var ringTimeoutJob: Job? = null

    private var webRtc: WebRtcCallEngine? = null

    private val webRtcMutex = Mutex()


    // endregion

    private val incomingRinger = IncomingCallRinger(app)
    // Starts WebRTC signaling: the initiator sends an offer, the receiver prepares to answer.
    private suspend fun beginWebRtcSignaling(base: VoiceCallState, asInitiator: Boolean) {
        // A state without a call id starts nothing and leaves the state unchanged.
        val callId = base.callId ?: return
        // Serializes setup so overlapping starts cannot create two engines. The lock is not
        // reentrant, so only the Unlocked helpers may be called inside.
        webRtcMutex.withLock {
            ringTimeoutJob?.cancel()
            incomingRinger.stop()
            stopLanAudio()

            releaseWebRtcUnlocked()
            delay(150L)

            _state.value = base.copy(
                phase = CallPhase.SIGNALING_WEBRTC,
                errorMessage = null,
                isInitiator = asInitiator,
            )

            // Callbacks capture this callId, so events are tagged with the call they came from.
            val engine = WebRtcCallEngine(
                context = app,
                scope = scope,
                wantsVideo = base.isVideoEnabled,
                asInitiator = asInitiator,
                onLocalIceCandidate = { candidate -> onWebRtcIceCandidate(callId, candidate) },
                onConnected = { onWebRtcConnected(callId) },
                onFailed = { reason -> onWebRtcFailed(callId, reason) },
            )
            webRtc = engine
            subscribeVideoTracks(engine)
            // Armed before negotiation, so a stalled offer or answer still ends the call.
            startWebRtcTimeout(callId)

            try {
                if (!asInitiator) {
                    engine.prepareAnswerer()
                } else {
                    engine.prepareOfferer()
                    val offer = engine.createAndSendOffer()
                    val sent = app.transport.sendCallSignal(
                        callId,
                        CallRtcSignaling.encodeOffer(offer, base.isVideoEnabled),
                    )
                    // A failed send ends the call locally only.
                    if (!sent) {
                        showEnded(app.getString(R.string.call_webrtc_error))
                    }
                }
            } catch (e: Exception) {
                MeshLog.e("WebRTC signaling failed", e)
                // Prepare or offer failures end the call and notify the peer.
                endCallInternal(callId, notifyPeer = true, reason = app.getString(R.string.call_webrtc_failed))
            }
        }
    }

}
