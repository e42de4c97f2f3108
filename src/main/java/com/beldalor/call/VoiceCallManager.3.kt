package com.beldalor.call

import com.beldalor.IncomingCallActivity
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.data.db.ContactEntity
import com.beldalor.network.IncomingPacket
import com.beldalor.util.MeshLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.IceCandidate

class VoiceCallManager(private val app: BeldaLorApp) {
    // Tor video: EMA of receive latency so bursty / delayed Tor delivery still plays as live.
    private var videoRxLatencyEmaMs: Double = 0.0
    // Outgoing Tor video telemetry (sender-side while our camera runs)
    private var videoTxFrames: Int = 0
    private var lastVideoTxBytes: Int = 0
    private var lastVideoTxResolution: String? = null
    private fun torVideoFrameHandler(callId: String): (ByteArray, Int, Int, Long) -> Unit =
        { jpeg, w, h, capturedAtMs ->
            videoTxFrames++
            lastVideoTxBytes = jpeg.size
            lastVideoTxResolution = "${w}×${h}"
            _state.update { it.copy(videoLocalFrame = jpeg) }
            tcp?.sendVideoFrame(callId, capturedAtMs, jpeg)
        }
    private var ringTimeoutJob: Job? = null
    private val micCaptureMuted = AtomicBoolean(false)

    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state

    private val incomingRinger = IncomingCallRinger(app)
    private val audio = VoiceCallAudio(app, app.isSpeakerOn) { _state.value.phase }
    private var tcp: VoiceTcpTransport? = null
    private var webRtc: WebRtcCallEngine? = null

    private fun isTorVideoFrameTooStale(capturedAtMs: Long): Boolean {
        // A non-positive capture time means no timestamp, so such frames are never treated as
        // stale.
        if (capturedAtMs <= 0L) return false
        val ageMs = System.currentTimeMillis() - capturedAtMs
        // Frames older than 9 s are always dropped, whatever the measured latency.
        if (ageMs > 9000L) return true
        // Slide the keep window with measured Tor latency so playback stays near live when the link slows
        val adaptive = (videoRxLatencyEmaMs + 1400.0)
            .toLong()
            .coerceIn(
                3200L,
                9000L,
            )
        return ageMs > adaptive
    }

    private fun noteTorVideoRxLatency(capturedAtMs: Long) {
        if (capturedAtMs <= 0L) return
        val ageMs = System.currentTimeMillis() - capturedAtMs
        // Each new sample carries 12% weight. With an EMA of 1000 ms and a 2000 ms sample, the EMA
        // becomes 1120 ms. It starts at 0, so the window widens gradually as delayed frames
        // arrive.
        videoRxLatencyEmaMs = videoRxLatencyEmaMs * 0.88 + ageMs * 0.12
    }

    fun toggleCallStats() {
        val enabled = !app.settingsRepository.isCallStatsEnabled
        // The setting is persisted before the state changes, so the choice outlives this call.
        app.settingsRepository.isCallStatsEnabled = enabled
        // Build stats from current snapshot atomically (avoids reading _state outside update)
        _state.update { s ->
            s.copy(
                isCallStatsEnabled = enabled,
                callStats = if (enabled) buildCallStats(s) else null,
            )
        }
        when {
            // The monitor only runs during an active call; disabling stops it in any phase.
            enabled && _state.value.phase == CallPhase.ACTIVE -> startCallStatsMonitor()
            !enabled -> stopCallStatsMonitor()
        }
    }

    private fun sendCapturedVoiceFrame(
        frame: ByteArray,
        codec: OpusVoiceCodec,
        send: (ByteArray) -> Unit,
    ) {
        // While muted, zero-filled PCM is still encoded and sent, so the peer keeps receiving
        // frames at the normal cadence rather than seeing a gap.
        val pcmToEncode = if (micCaptureMuted.get()) SILENCE_PCM_FRAME else frame
        // If the encoder returns null, this frame is dropped and nothing is sent.
        val opus = codec.encode(pcmToEncode) ?: return
        send(opus)
    }

    fun toggleSpeaker() {
        if (_state.value.phase != CallPhase.ACTIVE) return
        val desired = !_state.value.isSpeakerOn
        // WebRTC calls route audio through the engine; LAN and Tor calls use the local audio path.
        if (_state.value.mediaPath == CallMediaPath.WEBRTC) {
            webRtc?.setSpeakerEnabled(desired)
        } else {
            audio.setSpeakerEnabled(desired)
        }
        _state.update { it.copy(isSpeakerOn = desired) }
        MeshLog.i("VoiceCall: speaker=$desired tablet=${audio.isTabletDevice()} call=${_state.value.callId}")
    }

    // Legacy signal types: 6 offer, 7 answer, 8 reject, 9 end, 10 busy
    suspend fun handleLegacyCallSignal(packet: IncomingPacket.Call) {
        when (packet.signalType) {
            6 -> onCallOffer(packet.callId)
            7 -> onCallAnswer(packet.callId)
            8 -> onCallReject(packet.callId)
            9 -> onCallEnd(packet.callId)
            10 -> onCallBusy(packet.callId)
        }
    }

    suspend fun handleRtcSignal(packet: IncomingPacket.CallSignal) {
        val current = _state.value
        // Signals for any call other than the current one are ignored.
        if (current.callId != packet.callId) return
        val parsed = CallRtcSignaling.parse(packet.json) ?: return

        when (parsed) {
            is RtcSignal.Invite -> {
                val path = parsed.mediaPath
                _state.update {
                    it.copy(
                        mediaPath = path,
                        includeVideo = parsed.withVideo,
                        videoLocalFrame = null,
                        videoRemoteFrame = null,
                        isInviteReceived = true,
                        videoQuality = app.settingsRepository.getTorVideoQuality(),
                    )
                }
                // The incoming ringer first announces a voice call; the invite can later switch
                // the presentation to video.
                refreshIncomingCallPresentation(parsed.withVideo)
                MeshLog.i("Call ${packet.callId}: invite → $path (video=${parsed.withVideo})")
            }
            is RtcSignal.Offer -> {
                if (current.phase != CallPhase.SIGNALING_WEBRTC) return
                handleRemoteOffer(parsed)
            }
            is RtcSignal.Answer -> {
                // Only the initiator accepts an answer, and only while WebRTC signaling is in
                // progress.
                if (current.phase != CallPhase.SIGNALING_WEBRTC || !current.isInitiator) return
                handleRemoteAnswer(parsed)
            }
            is RtcSignal.Ice -> {
                // Without an engine the candidate is dropped; there is no phase check here.
                webRtc?.addRemoteIceCandidate(
                    IceCandidate(parsed.sdpMid, parsed.sdpMLineIndex, parsed.candidate),
                )
            }
        }
    }

    private suspend fun onCallOffer(callId: String) {
        if (!prepareForNewCall()) {
            // 10 = busy
            app.transport.sendCall(10, callId)
            return
        }

        app.ensureInboundCallReady()
        val caller = resolveCallerContact()
        if (caller == null) {
            MeshLog.w("CALL_OFFER rejected: unknown caller")
            // 8 = reject
            app.transport.sendCall(8, callId)
            return
        }

        // The peer must be set as the crypto contact before session crypto is prepared, and the
        // media path is resolved after that.
        app.connectedContactId = caller.id
        app.cryptoContact = caller
        app.ensureSessionCrypto()
        val path = app.resolveCallMediaPath(caller)
        // The whole state is replaced so that nothing from a previous call carries over.
        _state.value = VoiceCallState(
            phase = CallPhase.INCOMING_RINGING,
            callId = callId,
            peerContactId = caller.id,
            peerIp = caller.ipAddress,
            peerPort = caller.port,
            mediaPath = path,
            isInitiator = false,
        )
        startTransportWatcher(callId)
        app.transport.pinActiveCallSession(caller.id)
        incomingRinger.start()
        app.callNotifier.showIncoming(caller.id, caller.name, includeVideo = false)
        if (!app.isAppInForeground) {
            IncomingCallActivity.launch(app.applicationContext, caller.id)
        }
        MeshLog.i("Incoming call $callId from ${caller.name} via $path")
    }

    private suspend fun resolveCallerContact(): ContactEntity? {
        // The bound contact id takes precedence over a lookup by peer host.
        app.transport.boundContactId?.let { app.contactRepository.getById(it) }?.let { return it }
        app.transport.connectedPeerHost?.let { app.contactRepository.findByPeerHost(it) }?.let { return it }
        return null
    }

    private suspend fun onCallAnswer(callId: String) {
        val current = _state.value
        if (current.phase != CallPhase.OUTGOING_RINGING || current.callId != callId) return
        // The ring timeout is cancelled before media starts, so it cannot end a call that was
        // answered.
        ringTimeoutJob?.cancel()
        when (current.mediaPath) {
            CallMediaPath.LAN -> beginActiveCallLan(current)
            CallMediaPath.TOR -> beginActiveCallTor(current)
            CallMediaPath.WEBRTC -> beginWebRtcSignaling(current, asInitiator = true)
            null -> showEnded(app.getString(R.string.call_unknown_path))
        }
    }

    private suspend fun onCallReject(callId: String) {
        val current = _state.value
        if (current.callId != callId) return
        // The peer ended the call, so no end signal is sent back.
        endCallInternal(callId, notifyPeer = false, reason = app.getString(R.string.call_rejected))
    }

    private suspend fun onCallEnd(callId: String) {
        val current = _state.value
        if (current.callId != callId) return
        endCallInternal(callId, notifyPeer = false, reason = app.getString(R.string.call_disconnected))
    }

    private suspend fun onCallBusy(callId: String) {
        val current = _state.value
        if (current.callId != callId) return
        endCallInternal(callId, notifyPeer = false, reason = app.getString(R.string.call_busy))
    }

    companion object {
        private val SILENCE_PCM_FRAME = ByteArray(CallMediaConstants.OPUS_FRAME_BYTES)
    }
}
