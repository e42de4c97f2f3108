package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate

class VoiceCallManager {
    private val app = BeldaLorApp.instance
    private val scope = BeldaLorApp.scope

    private val _state = MutableStateFlow(VoiceCallState())

    private var iceSendJob: Job? = null
    private var ringTimeoutJob: Job? = null
    private var webRtcTimeoutJob: Job? = null
    private var transportWatchJob: Job? = null
    private fun stopTransportWatcher() {
        transportWatchJob?.cancel()
        transportWatchJob = null
    }
    private var udp: VoiceUdpTransport? = null
    private val incomingRinger = IncomingCallRinger(app)
    private val pendingIceCandidates = ConcurrentLinkedQueue<IceCandidate>()

    // Nowe połączenie można zacząć tylko w stanie IDLE lub ENDED; ENDED jest najpierw czyszczony.
    private fun prepareForNewCall(): Boolean =
        when (_state.value.phase) {
            CallPhase.IDLE -> true
            CallPhase.ENDED -> {
                resetCallStateLocal()
                true
            }
            else -> false
        }

    private fun resetCallStateLocal() {
        ringTimeoutJob?.cancel()
        webRtcTimeoutJob?.cancel()
        stopTransportWatcher()
        stopIceSender()
        incomingRinger.stop()
        stopCallStatsMonitor()
        stopLanAudio()
        _state.value = VoiceCallState()
    }

    private fun enqueueIceCandidate(callId: String, candidate: IceCandidate) {
        pendingIceCandidates.add(candidate)
        // Only one sender loop runs; it drains the queue and stops when it is empty.
        if (iceSendJob?.isActive == true) return
        iceSendJob = scope.launch {
            while (true) {
                val next = pendingIceCandidates.poll() ?: break
                val json = CallRtcSignaling.encodeIce(next.sdpMid, next.sdpMLineIndex, next.sdp)
                app.transport.sendCallSignal(callId, json)
                // Candidates are spaced 25 ms apart rather than sent in one burst.
                delay(25)
            }
        }
    }

    private fun stopIceSender() {
        iceSendJob?.cancel()
        iceSendJob = null
        pendingIceCandidates.clear()
    }

    private suspend fun endCallInternal(callId: String, sendSignal: Boolean, reasonLabel: String?) {
        ringTimeoutJob?.cancel()
        webRtcTimeoutJob?.cancel()
        stopTransportWatcher()
        stopIceSender()
        incomingRinger.stop()
        app.callNotifier.dismiss()
        _state.update {
            it.copy(
                localVideoTrack = null,
                remoteVideoTrack = null,
            )
        }
        stopLanAudio()
        if (sendSignal && _state.value.phase != CallPhase.IDLE) {
            notifyPeerCallEnded(callId)
        }
        releaseWebRtc()
        _state.value = VoiceCallState(phase = CallPhase.ENDED, errorMessage = reasonLabel)
        delay(400)
        // Reset only if still ENDED, so a call started during the 400 ms wait is not wiped.
        if (_state.value.phase == CallPhase.ENDED) {
            _state.value = VoiceCallState()
        }
    }

    private fun showEnded(message: String) {
        incomingRinger.stop()
        app.callNotifier.dismiss()
        stopLanAudio()
        scope.launch {
            releaseWebRtc()
            _state.value = VoiceCallState(phase = CallPhase.ENDED, errorMessage = message)
            delay(2000)
            if (_state.value.phase == CallPhase.ENDED) {
                _state.value = VoiceCallState()
            }
        }
    }

    /**
     * Wysyła CALL_END przez Tor (do 5 prób); jeśli się nie uda, a rozmowa szła przez LAN_UDP,
     * wysyła go po UDP.
     */
    private suspend fun notifyPeerCallEnded(callId: String) {
        val s = _state.value
        for (attempt in 0 until 5) {
            // 9 = CALL_END
            if (app.transport.sendCall(9, callId)) {
                MeshLog.i("CALL_END wysłany przez Tor (próba ${attempt + 1})")
                return
            }
            // Back-off grows 100, 200, 300, 400, 500 ms, so five failed Tor attempts take about
            // 1.5 s before the UDP fallback.
            delay(100L * (attempt + 1))
        }
        MeshLog.w("CALL_END przez Tor nieudany — fallback UDP")
        // The UDP fallback is used only when media already ran over LAN_UDP; otherwise the peer
        // gets no CALL_END.
        if (s.mediaPath != CallMediaPath.LAN_UDP) return
        val host = resolveLanPeerHost(s) ?: return
        // Without a stored peer port, this assumes the peer uses the same TCP port as this device.
        val tcpPort = s.peerTcpPort ?: app.settingsRepository.getTcpPort()
        val peerVoicePort = VoiceUdpTransport.voicePortForTcp(tcpPort)
        val localVoicePort = VoiceUdpTransport.voicePortForTcp(app.settingsRepository.getTcpPort())
        // An open call socket is reused; otherwise a one-off burst is sent from the local voice
        // port.
        val currentUdp = udp
        if (currentUdp != null) {
            currentUdp.sendCallEnd(callId, host, peerVoicePort)
        } else {
            VoiceUdpTransport.sendCallEndBurst(callId, host, peerVoicePort, localVoicePort)
        }
    }

    private suspend fun resolveLanPeerHost(state: VoiceCallState): String? {
        val cid = state.contactId ?: return state.peerHost
        val c = app.contactRepository.getById(cid) ?: return state.peerHost
        if (!app.hasLanCallReachable(c)) return state.peerHost
        // A null or blank contact IP falls back to the host stored in the call state.
        return c.ipAddress?.trim().orEmpty().ifEmpty { state.peerHost }
    }

    companion object
}
