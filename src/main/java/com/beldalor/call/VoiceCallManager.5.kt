package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.network.IncomingPacket
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.VideoTrack

class VoiceCallManager(private val app: BeldaLorApp) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the timer or the video
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    private var webRtc: WebRtcCallEngine? = null
    private var remoteVideoRenderer: ((VideoTrack?) -> Unit)? = null
    private var videoTrackJob: Job? = null
    private var tcpAudioCallback: ((Int, ByteArray) -> Unit)? = null
    private var tcpVideoCallback: ((Int, Long, ByteArray) -> Unit)? = null
    private var webRtcTimeoutJob: Job? = null

    // Callbacks handed to the WebRTC engine while signaling a call.
    private fun onWebRtcIceCandidate(callId: String, candidate: IceCandidate) {
        enqueueIceCandidate(callId, candidate)
    }

    private fun onWebRtcEngineConnected(callId: String) {
        // Engine callbacks are moved onto this Main-dispatched scope, so state changes happen
        // there.
        scope.launch {
            onWebRtcConnected(callId)
        }
    }

    private fun onWebRtcEngineError(callId: String, reason: String) {
        scope.launch {
            failCall(callId, reason)
        }
    }

    private fun subscribeVideoTracks(engine: WebRtcCallEngine) {
        // Only one collector runs at a time, so a replaced engine's tracks stop reaching the
        // renderer.
        videoTrackJob?.cancel()
        videoTrackJob = scope.launch {
            engine.remoteVideoTrack.collectLatest { track ->
                remoteVideoRenderer?.invoke(track)
            }
        }
    }

    private suspend fun handleRemoteOffer(signal: RtcSignal.Offer) {
        val call = _state.value
        // A signal that arrives with no current call or no engine is dropped.
        val callId = call.callId ?: return
        val engine = webRtc ?: return
        try {
            _state.update {
                // Video is sticky: an offer with video turns it on, but an offer without video
                // never turns it off.
                it.copy(isVideoEnabled = it.isVideoEnabled || signal.withVideo)
            }
            val localSdp = engine.handleRemoteOffer(signal.sdp)
            val sent = app.transport.sendCallSignal(callId, CallRtcSignaling.encodeAnswer(localSdp))
            if (!sent) {
                showEnded(app.getString(R.string.call_webrtc_error))
            }
        } catch (e: Exception) {
            MeshLog.e("handleRemoteOffer failed", e)
            endCallInternal(callId, notifyPeer = true, reason = app.getString(R.string.call_webrtc_failed))
        }
    }

    private suspend fun handleRemoteAnswer(signal: RtcSignal.Answer) {
        val call = _state.value
        val callId = call.callId ?: return
        val engine = webRtc ?: return
        try {
            engine.handleRemoteAnswer(signal.sdp)
        } catch (e: Exception) {
            MeshLog.e("handleRemoteAnswer failed", e)
            endCallInternal(callId, notifyPeer = true, reason = app.getString(R.string.call_webrtc_failed))
        }
    }

    // Ends the call if WebRTC signaling has not connected within 45 seconds.
    private fun startWebRtcTimeout(callId: String) {
        webRtcTimeoutJob?.cancel()
        webRtcTimeoutJob = scope.launch {
            delay(45_000)
            val current = _state.value
            // The state may have moved on during the 45-second wait. The call is ended only if
            // this same call is still signaling, so a stale timer never ends a newer or
            // already-connected call.
            if (current.callId != callId || current.phase != CallPhase.SIGNALING_WEBRTC) return@launch
            endCallInternal(
                callId,
                notifyPeer = true,
                reason = app.getString(R.string.call_webrtc_timeout)
            )
        }
    }

    private fun handleCallAudio(packet: IncomingPacket.CallAudio) {
        val call = _state.value
        if (call.callId != packet.callId) return
        if (call.mediaPath != CallMediaPath.TOR_TCP) return
        val callback = tcpAudioCallback ?: return
        // Audio is passed on while ringing as well as when active. Video is accepted only once the
        // call is ACTIVE.
        when (call.phase) {
            CallPhase.ACTIVE,
            CallPhase.OUTGOING_RINGING,
            CallPhase.INCOMING_RINGING -> callback(packet.seq, packet.audio)
            else -> Unit
        }
    }

    private fun handleCallVideo(packet: IncomingPacket.CallVideo) {
        val call = _state.value
        if (call.callId != packet.callId) return
        if (call.mediaPath != CallMediaPath.TOR_TCP) return
        if (!call.isVideoEnabled) return
        if (call.phase != CallPhase.ACTIVE) return
        val callback = tcpVideoCallback ?: return
        callback(packet.seq, packet.capturedAtMs, packet.jpeg)
    }

    private suspend fun onWebRtcConnected(callId: String) {
        // The timer is cancelled before the phase check, so even a connect event that is then
        // ignored stops the pending timeout.
        webRtcTimeoutJob?.cancel()
        val call = _state.value
        if (call.callId != callId || call.phase != CallPhase.SIGNALING_WEBRTC) return
        resetMediaCounters()
        _state.value = call.copy(
            phase = CallPhase.ACTIVE,
            connectedAt = System.currentTimeMillis(),
            errorReason = null,
            isMuted = false,
            isSpeakerOn = false,
            statsEnabled = app.settingsRepository.isCallStatsEnabled
        )
        startCallStatsMonitor()
        MeshLog.i("WebRTC call active $callId")
    }

}
