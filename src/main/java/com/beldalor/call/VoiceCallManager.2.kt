package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.util.MeshLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VoiceCallManager(
    private val app: BeldaLorApp,
) {
    private val scope: CoroutineScope = app.callManagerScope

    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    private val incomingRinger = IncomingCallRinger(app)
    private val acceptIncomingInFlight = AtomicBoolean(false)
    private val micCaptureMuted = AtomicBoolean(false)
    private var torVideoCapture: TorVideoCapture? = null
    private var webRtc: WebRtcCallEngine? = null

    fun acceptIncoming() {
        if (_state.value.phase != CallPhase.INCOMING_RINGING) return
        // Only one accept may run at a time; a repeated tap while one is in flight is dropped.
        if (!acceptIncomingInFlight.compareAndSet(false, true)) {
            MeshLog.d("acceptIncoming: już w toku — pomijam duplikat")
            return
        }
        // The ringer stops at once, even if sending the accept later fails.
        incomingRinger.stop()
        scope.launch {
            try {
                val base = _state.value
                // State is read again inside the coroutine because it may have changed since the
                // check above.
                if (base.phase != CallPhase.INCOMING_RINGING) return@launch
                val callId = base.callId ?: return@launch
                val sent = app.transport.sendCall(7, callId)
                if (!sent) {
                    showEnded(app.getString(R.string.call_accept_failed))
                    return@launch
                }
                // Only the LAN and Tor paths wait 400 ms before starting media.
                if (_state.value.mediaPath != CallMediaPath.WEBRTC) {
                    // WebRTC: bez grace delay
                    delay(400)
                }
                val live = _state.value
                // The call may have ended or been replaced during the delay or the send, so the
                // media path starts only if this same call is still ringing.
                if (live.phase != CallPhase.INCOMING_RINGING || live.callId != callId) {
                    return@launch
                }
                when (live.mediaPath) {
                    CallMediaPath.LAN_UDP -> beginActiveCallLan(live)
                    CallMediaPath.TOR_TCP -> beginActiveCallTor(live)
                    CallMediaPath.WEBRTC -> beginWebRtcSignaling(live, asInitiator = false)
                    null -> showEnded(app.getString(R.string.call_unknown_path))
                }
            } finally {
                // Cleared on every exit, including early returns, so a later accept is possible.
                acceptIncomingInFlight.set(false)
            }
        }
    }

    fun rejectIncoming() {
        val base = _state.value
        if (base.phase != CallPhase.INCOMING_RINGING) return
        val callId = base.callId ?: return
        scope.launch {
            app.transport.sendCall(8, callId)
            endCallInternal(callId, notifyPeer = false, reason = app.getString(R.string.call_rejected))
        }
    }

    fun endCall() {
        val callId = _state.value.callId ?: return
        scope.launch {
            endCallInternal(callId, notifyPeer = true, reason = null)
        }
    }

    /** Wymusza zakończenie rozmowy i pełny reset stanu (debug). */
    suspend fun forceEndCallForDebug() {
        val s = _state.value
        val id = s.callId
        if (id != null && s.phase != CallPhase.IDLE) {
            endCallInternal(id, notifyPeer = true, reason = null)
            // Gives endCallInternal 600 ms to reach IDLE; the local reset below runs only if it
            // did not.
            delay(600)
        }
        if (_state.value.phase == CallPhase.IDLE) return
        resetCallStateLocal()
        stopLanAudio()
        releaseWebRtc()
        _state.value = VoiceCallState()
    }

    /** Wycisza lub włącza mikrofon w trakcie aktywnej rozmowy. */
    fun toggleMicMute() {
        if (_state.value.phase != CallPhase.ACTIVE) return
        // The atomic flag, not the state flow, decides the next mute value.
        val nextMuted = !micCaptureMuted.get()
        micCaptureMuted.set(nextMuted)
        webRtc?.setMicMuted(nextMuted)
        _state.update { it.copy(isMicMuted = nextMuted) }
        MeshLog.i("VoiceCall: mic muted=$nextMuted tx=${if (nextMuted) "silence" else "live"} call=${_state.value.callId}")
    }

    fun toggleTorCamera() {
        val base = _state.value
        if (base.phase != CallPhase.ACTIVE) return
        if (base.mediaPath == CallMediaPath.TOR_TCP && base.isVideoEnabled) {
            torVideoCapture?.switchCamera { isFront ->
                _state.update { it.copy(isFrontCamera = isFront) }
            }
            return
        }
    }

    fun cycleTorVideoQuality() {
        val base = _state.value
        if (base.phase != CallPhase.ACTIVE) return
        if (base.mediaPath != CallMediaPath.TOR_TCP || !base.isVideoEnabled) return
        val next = base.torVideoQuality.next()
        // The new quality is saved and shown even when there is no call id or capture to apply it
        // to.
        app.settingsRepository.setTorVideoQuality(next)
        _state.update { it.copy(torVideoQuality = next) }
        val callId = base.callId ?: return
        val capture = torVideoCapture ?: return
        capture.applyQualityProfile(next, torVideoFrameHandler(callId))
        MeshLog.i(
            "Tor video quality → ${next.label(app)} " +
                "(${next.width}×${next.height} ~${next.fpsApprox} fps)",
        )
    }

}
