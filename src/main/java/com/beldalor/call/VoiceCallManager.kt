/*
 * Runs one voice or video call at a time, published as a VoiceCallState in a StateFlow that
 * observers read. Dialing starts in startOutgoing, and peer signals arrive through
 * handleLegacyCallSignal and handleRtcSignal. Answering branches by media path into LAN UDP, Tor
 * TCP or WebRTC setup, and each setup ends by publishing ACTIVE and starting a once-per-second
 * stats loop. Endings go through endCallInternal or showEnded, which tear media down, show ENDED
 * briefly and then return to the idle state unless a new call has started. Generation counters
 * bumped at each teardown make callbacks from an earlier session drop their output, and two
 * mutexes serialise engine and media setup.
 */
package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.IncomingCallActivity
import com.beldalor.R
import com.beldalor.crypto.SessionCrypto
import com.beldalor.data.db.ContactEntity
import com.beldalor.network.IncomingPacket
import com.beldalor.util.MeshLog
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.IceCandidate

// Coordinates call state, the incoming packet listener and the outgoing call setup.
class VoiceCallManager(
    internal val app: BeldaLorApp,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the state of the current call; most handlers compare its callId and phase first and
     * ignore packets or timers that belong to another call.
     */
    internal val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    /**
     * Shared across calls; stopLanAudio stops it at every teardown, and each LAN or Tor setup
     * prepares it again.
     */
    private val audio = VoiceCallAudio(app, scope)
    private val incomingRinger = IncomingCallRinger(app, scope)

    /**
     * Held by beginWebRtcSignaling for its whole run and taken by releaseWebRtc; a kotlinx Mutex
     * is not reentrant, so code that ends the call from inside the lock must be launched, not
     * called.
     */
    private val webRtcMutex = Mutex()
    /**
     * Serialises LAN and Tor media setup, so two answers or accepts cannot build codecs and
     * transports at the same time.
     */
    private val mediaSetupMutex = Mutex()
    /** Incremented for every active call; a jitter buffer of an earlier call stops playing once it changes. */
    private var audioSessionGeneration = 0
    /**
     * Bumped by stopLanAudio; the Tor video callback captures it at setup and drops frames once it
     * differs.
     */
    private var callMediaGeneration = 0
    private var transportWatchJob: Job? = null
    private var webRtc: WebRtcCallEngine? = null
    private var torVideoCapture: TorVideoCapture? = null
    private var webRtcTimeoutJob: Job? = null
    private var videoTrackJob: Job? = null
    private var jitterBuffer: VoiceJitterBuffer? = null
    private var statsJob: Job? = null
    private var udp: VoiceUdpTransport? = null
    private var tcp: VoiceTcpTransport? = null
    /**
     * Set only while a Tor TCP call is set up; handleCallAudio and handleCallVideo do nothing
     * while these are null.
     */
    private var tcpAudioCallback: ((Int, ByteArray) -> Unit)? = null
    private var tcpVideoCallback: ((Int, Long, ByteArray) -> Unit)? = null
    /**
     * Local ICE candidates waiting for the sender loop in enqueueIceCandidate, which sends them
     * one at a time.
     */
    private val pendingIceCandidates = ConcurrentLinkedQueue<IceCandidate>()
    /**
     * Stops a double tap from running two accepts; the finally block in acceptIncoming clears it
     * on every outcome.
     */
    private val acceptIncomingInFlight = java.util.concurrent.atomic.AtomicBoolean(false)
    private var iceSendJob: Job? = null
    private var opusCodec: OpusVoiceCodec? = null
    private var listenerJob: Job? = null
    private var ringTimeoutJob: Job? = null
    /**
     * While set, captured frames are replaced by silence before encoding, so capture keeps running
     * and frames keep going out.
     */
    private val micCaptureMuted = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Per-call telemetry read by buildCallStats and cleared by resetMediaCounters at each media
     * setup.
     */
    private var videoRxFrames = 0
    // Outgoing Tor video telemetry (sender-side while our camera runs)
    private var videoTxFrames = 0
    private var videoRxStaleDropped = 0
    private var lastVideoRxResolution: String? = null
    private var lastVideoTxResolution: String? = null
    /**
     * Tor video: EMA of receive latency so bursty / delayed Tor delivery still plays as live.
     * With 2600 ms the Tor frame age limit starts at 2600 + 1400 = 4000 ms, inside the
     * 3200..9000 ms clamp.
     */
    private var videoRxLatencyEmaMs: Double = VIDEO_RX_LATENCY_EMA_INITIAL_MS
    /**
     * Opus decode results on the Tor path; the failure count also throttles the warning log.
     */
    private var decodeFailCount = 0
    private var decodeOkCount = 0
    private var lastVideoRxBytes = 0
    private var lastVideoTxBytes = 0

    /**
     * Calling this again while the listener job is active does nothing, so it can be called more
     * than once.
     */
    fun start() {
        if (listenerJob?.isActive == true) return
        listenerJob = scope.launch {
            app.transport.incomingPackets.collect(CallPacketCollector(this@VoiceCallManager))
        }
    }

    /**
     * Dials only from IDLE or ENDED. The rest runs in the call scope: OUTGOING_RINGING is
     * published before Tor and the session are set up, so each failure on the way ends through
     * showEnded with its own message.
     */
    fun startOutgoing(contactId: Long, withVideo: Boolean = false) {
        if (!prepareForNewCall()) {
            MeshLog.w("Call already active")
            return
        }
        scope.launch {
            val contact = app.contactRepository.getById(contactId) ?: run {
                showEnded(app.getString(R.string.call_contact_not_found))
                return@launch
            }
            val mediaPath = app.resolveCallMediaPath(contact, withVideo)
            // A fresh random id marks this call in every packet; handlers drop packets whose id
            // differs.
            val callId = UUID.randomUUID().toString()
            _state.value = VoiceCallState(
                phase = CallPhase.OUTGOING_RINGING,
                callId = callId,
                contactId = contactId,
                peerHost = contact.ipAddress,
                peerTcpPort = contact.port,
                mediaPath = mediaPath,
                isVideoEnabled = withVideo,
                isInitiator = true,
            )
            // Watches the transport's connected flag for this call from the start of connection
            // setup.
            startTransportWatcher(callId)
            app.ensureTorForSession()
            app.setCryptoContact(contact)
            app.connectedContactId = contactId
            MeshLog.i("Call: nawiązywanie sesji Tor do ${contact.name} (odbiorca może być w tle)")
            if (!app.ensureConnectedForCall(contactId)) {
                showEnded(app.getString(R.string.call_connect_failed, contact.name))
                return@launch
            }
            app.transport.pinActiveCallSession(contactId)
            app.ensureSessionCrypto()
            // Signal 6 is the legacy offer; if it cannot be sent the call ends locally without a
            // notice to the peer.
            if (!app.transport.sendCall(6, callId)) {
                showEnded(app.getString(R.string.call_dial_failed))
                return@launch
            }
            // LAN calls send no invite; for WebRTC and Tor TCP the invite carries the path and
            // video flag, which the callee's handleRtcSignal applies while it rings.
            if (mediaPath == CallMediaPath.WEBRTC || mediaPath == CallMediaPath.TOR_TCP) {
                app.transport.sendCallSignal(
                    callId,
                    CallRtcSignaling.encodeInvite(withVideo, mediaPath),
                )
            }
            // The no-answer check starts only after the offer went out; onCallAnswer and every
            // media setup cancel this job.
            ringTimeoutJob = scope.launch { OutgoingNoAnswerCheck(this@VoiceCallManager, callId).run() }
        }
    }

    fun acceptIncoming() {
        // Two guards: the phase must be INCOMING_RINGING and no other accept may be running.
        if (_state.value.phase != CallPhase.INCOMING_RINGING) return
        if (!acceptIncomingInFlight.compareAndSet(false, true)) {
            MeshLog.d("acceptIncoming: już w toku — pomijam duplikat")
            return
        }
        incomingRinger.stop()
        scope.launch {
            try {
                // The state is read again inside the coroutine, because a reject or end may have
                // arrived since the tap.
                val base = _state.value
                if (base.phase != CallPhase.INCOMING_RINGING) return@launch
                val callId = base.callId ?: return@launch
                // Signal 7 is the answer; if it cannot be sent the call ends locally.
                val sent = app.transport.sendCall(7, callId)
                if (!sent) {
                    showEnded(app.getString(R.string.call_accept_failed))
                    return@launch
                }
                // On the LAN and Tor paths a 400 ms pause follows the answer before media starts.
                if (_state.value.mediaPath != CallMediaPath.WEBRTC) {
                    // WebRTC: bez grace delay
                    delay(400)
                }
                // Checked again after the pause: if the call ended or was replaced meanwhile, no
                // media is started.
                val live = _state.value
                if (live.phase != CallPhase.INCOMING_RINGING || live.callId != callId) {
                    return@launch
                }
                // The path comes from the live state, so an invite received while ringing decides
                // it; a null path ends the call with the unknown-path message.
                when (live.mediaPath) {
                    CallMediaPath.LAN_UDP -> beginActiveCallLan(live)
                    CallMediaPath.TOR_TCP -> beginActiveCallTor(live)
                    CallMediaPath.WEBRTC -> beginWebRtcSignaling(live, asInitiator = false)
                    null -> showEnded(app.getString(R.string.call_unknown_path))
                }
            } finally {
                acceptIncomingInFlight.set(false)
            }
        }
    }

    fun rejectIncoming() {
        // Sends signal 8, then ends locally without a second end notice to the peer.
        val base = _state.value
        if (base.phase != CallPhase.INCOMING_RINGING) return
        val callId = base.callId ?: return
        scope.launch {
            app.transport.sendCall(8, callId)
            endCallInternal(callId, notifyRemote = false, reason = app.getString(R.string.call_rejected))
        }
    }

    fun endCall() {
        // Does nothing without a call id; otherwise ends with a notice, which endCallInternal
        // skips when the phase is already IDLE.
        val callId = _state.value.callId ?: return
        scope.launch {
            endCallInternal(callId, notifyRemote = true, reason = null)
        }
    }

    /** Wymusza zakończenie rozmowy i pełny reset stanu (debug). */
    suspend fun forceEndCallForDebug() {
        val s = _state.value
        val id = s.callId
        if (id != null && s.phase != CallPhase.IDLE) {
            endCallInternal(id, notifyRemote = true, reason = null)
            // 600 ms outlasts the 400 ms ENDED pause in endCallInternal, so after a normal end the
            // phase is already IDLE at the next check.
            delay(600)
        }
        // The direct reset below runs only if the state is still not IDLE, for example when there
        // was no call id to end.
        if (_state.value.phase == CallPhase.IDLE) return
        resetCallStateLocal()
        stopLanAudio()
        releaseWebRtc()
        _state.value = VoiceCallState()
    }

    /** Wycisza lub włącza mikrofon w trakcie aktywnej rozmowy. */
    fun toggleMicMute() {
        if (_state.value.phase != CallPhase.ACTIVE) return
        // The flag silences LAN and Tor capture, and the engine call covers WebRTC, so one toggle
        // works on every path.
        val nextMuted = !micCaptureMuted.get()
        micCaptureMuted.set(nextMuted)
        webRtc?.setMicMuted(nextMuted)
        _state.update { it.copy(isMicMuted = nextMuted) }
        MeshLog.i("VoiceCall: mic muted=$nextMuted tx=${if (nextMuted) "silence" else "live"} call=${_state.value.callId}")
    }

    fun toggleTorCamera() {
        val base = _state.value
        if (base.phase != CallPhase.ACTIVE) return
        // Only a Tor TCP video call switches cameras; the callback records whether the front
        // camera is now in use.
        if (base.mediaPath == CallMediaPath.TOR_TCP && base.isVideoEnabled) {
            torVideoCapture?.switchCamera { isFront ->
                _state.update { it.copy(torVideoFrontCamera = isFront) }
            }
            return
        }
    }

    fun cycleTorVideoQuality() {
        val base = _state.value
        if (base.phase != CallPhase.ACTIVE) return
        // The setting is saved and published even when no capture runs; the profile is reapplied
        // only to a running capture, with a fresh frame handler for this call.
        if (base.mediaPath != CallMediaPath.TOR_TCP || !base.isVideoEnabled) return
        val next = base.torVideoQuality.next()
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

    /**
     * Each captured JPEG updates the send telemetry, becomes the local preview in state, and goes
     * out over the Tor TCP transport if one exists, tagged with its capture time so the receiver
     * can measure its age.
     */
    private fun torVideoFrameHandler(callId: String): (ByteArray, Int, Int, Long) -> Unit =
        { jpeg, w, h, capturedAtMs ->
            videoTxFrames++
            lastVideoTxBytes = jpeg.size
            lastVideoTxResolution = "${w}×${h}"
            _state.update { it.copy(localTorVideoJpeg = jpeg) }
            tcp?.sendVideoFrame(callId, capturedAtMs, jpeg)
        }

    private fun isTorVideoFrameTooStale(capturedAtMs: Long): Boolean {
        // A capture time of zero or less means the age is unknown, so such frames are never
        // dropped as stale.
        if (capturedAtMs <= 0L) return false
        val ageMs = System.currentTimeMillis() - capturedAtMs
        // Anything older than 9000 ms is dropped whatever the EMA says.
        if (ageMs > 9000L) return true
        // Slide the keep window with measured Tor latency so playback stays near live when the link slows
        val adaptive = (videoRxLatencyEmaMs + 1400.0)
            .toLong()
            .coerceIn(
                3200L,
                9000L,
            )
        // With an EMA of 5000 ms the limit is 6400 ms; with 1000 ms the sum of 2400 is raised to
        // the 3200 ms floor. This matches torVideoRxAgeLimitMs, which is only used in the drop
        // log.
        return ageMs > adaptive
    }

    private fun noteTorVideoRxLatency(capturedAtMs: Long) {
        if (capturedAtMs <= 0L) return
        // The Tor video callback calls this only for frames that passed the stale check, so
        // dropped frames never pull the EMA.
        val ageMs = System.currentTimeMillis() - capturedAtMs
        // Each new sample carries 12% weight. With an EMA of 1000 ms and a 2000 ms sample, the EMA
        // becomes 1120 ms.
        videoRxLatencyEmaMs = videoRxLatencyEmaMs * 0.88 + ageMs * 0.12
    }

    fun toggleCallStats() {
        // Flips the saved setting rather than the state flag, so the choice carries over to later
        // calls.
        val enabled = !app.settingsRepository.isCallStatsEnabled()
        app.settingsRepository.setCallStatsEnabled(enabled)
        // Build stats from current snapshot atomically (avoids reading _state outside update)
        _state.update { s ->
            s.copy(
                showCallStats = enabled,
                callStats = if (enabled) buildCallStats(s) else null,
            )
        }
        when {
            // The monitor runs only in ACTIVE; enabling it outside a call leaves the start to the
            // next media setup.
            enabled && _state.value.phase == CallPhase.ACTIVE -> startCallStatsMonitor()
            !enabled -> stopCallStatsMonitor()
        }
    }

    private fun sendCapturedVoiceFrame(
        frame: ByteArray,
        codec: OpusVoiceCodec,
        send: (ByteArray) -> Unit,
    ) {
        // Muting encodes a zero-filled 640-byte frame instead of skipping, so the send cadence
        // stays the same; a null encode result drops the frame.
        val pcmToEncode = if (micCaptureMuted.get()) SILENCE_PCM_FRAME else frame
        val opus = codec.encode(pcmToEncode) ?: return
        send(opus)
    }

    fun toggleSpeaker() {
        if (_state.value.phase != CallPhase.ACTIVE) return
        val desired = !_state.value.isSpeakerOn
        // WebRTC routes audio through its engine, the LAN and Tor paths through VoiceCallAudio.
        if (_state.value.mediaPath == CallMediaPath.WEBRTC) {
            webRtc?.setSpeakerEnabled(desired)
        } else {
            audio.setSpeakerEnabled(desired)
        }
        _state.update { it.copy(isSpeakerOn = desired) }
        MeshLog.i("VoiceCall: speaker=$desired tablet=${audio.isTabletDevice()} call=${_state.value.callId}")
    }

    // Legacy signal types: 6 offer, 7 answer, 8 reject, 9 end, 10 busy
    internal suspend fun handleLegacyCallSignal(packet: IncomingPacket.Call) {
        // Any other signal type is ignored.
        when (packet.signalType) {
            6 -> onCallOffer(packet.callId)
            7 -> onCallAnswer(packet.callId)
            8 -> onCallReject(packet.callId)
            9 -> onCallEnd(packet.callId)
            10 -> onCallBusy(packet.callId)
        }
    }

    internal suspend fun handleRtcSignal(packet: IncomingPacket.CallSignal) {
        val current = _state.value
        // Signals for any call other than the current one are dropped, as is JSON that does not
        // parse.
        if (current.callId != packet.callId) return
        val parsed = CallRtcSignaling.parse(packet.json) ?: return

        when (parsed) {
            is RtcSignal.Invite -> {
                // An invite may arrive while ringing: it replaces the locally resolved path and
                // video flag, clears old preview frames, loads the saved video quality and
                // refreshes the incoming notification.
                val path = parsed.mediaPath
                _state.update {
                    it.copy(
                        mediaPath = path,
                        isVideoEnabled = parsed.withVideo,
                        localTorVideoJpeg = null,
                        remoteTorVideoJpeg = null,
                        torVideoQuality = app.settingsRepository.getTorVideoQuality(),
                    )
                }
                refreshIncomingCallPresentation(parsed.withVideo)
                MeshLog.i("Call ${packet.callId}: invite → $path (video=${parsed.withVideo})")
            }
            is RtcSignal.Offer -> {
                // An offer is handled only in SIGNALING_WEBRTC, that is after the callee has
                // accepted and built its engine.
                if (current.phase != CallPhase.SIGNALING_WEBRTC) return
                handleRemoteOffer(parsed)
            }
            is RtcSignal.Answer -> {
                // Only the initiator applies an answer, and only while signaling.
                if (current.phase != CallPhase.SIGNALING_WEBRTC || !current.isInitiator) return
                handleRemoteAnswer(parsed)
            }
            is RtcSignal.Ice -> {
                // Candidates are passed on in any phase while an engine exists and dropped when
                // there is none.
                webRtc?.addRemoteIceCandidate(
                    IceCandidate(parsed.sdpMid, parsed.sdpMLineIndex, parsed.candidate),
                )
            }
        }
    }

    private suspend fun onCallOffer(callId: String) {
        // When a call is already in progress the offer gets signal 10, busy.
        if (!prepareForNewCall()) {
            // 10 = busy
            app.transport.sendCall(10, callId)
            return
        }

        app.ensureInboundCallReady()
        // An offer from a transport that maps to no known contact is rejected with signal 8.
        val caller = resolveCallerContact()
        if (caller == null) {
            MeshLog.w("CALL_OFFER rejected: unknown caller")
            // 8 = reject
            app.transport.sendCall(8, callId)
            return
        }

        // Contact and session crypto are set before the ringing state is published, so the answer
        // and media setup that follow use this caller.
        app.connectedContactId = caller.id
        app.setCryptoContact(caller)
        app.ensureSessionCrypto()
        // Resolved without video; an invite from the caller may change the path and the video flag
        // later.
        val path = app.resolveCallMediaPath(caller)
        _state.value = VoiceCallState(
            phase = CallPhase.INCOMING_RINGING,
            callId = callId,
            contactId = caller.id,
            peerHost = caller.ipAddress,
            peerTcpPort = caller.port,
            mediaPath = path,
            isInitiator = false,
        )
        startTransportWatcher(callId)
        app.transport.pinActiveCallSession(caller.id)
        incomingRinger.start()
        // The notification starts as voice-only; refreshIncomingCallPresentation updates it when
        // an invite asks for video.
        app.callNotifier.showIncoming(caller.id, caller.name, includeVideo = false)
        // The full-screen incoming screen is launched only while the app is in the background.
        if (!app.isAppInForeground()) {
            IncomingCallActivity.launch(app.applicationContext, caller.id)
        }
        MeshLog.i("Incoming call $callId from ${caller.name} via $path")
    }

    private suspend fun resolveCallerContact(): ContactEntity? {
        // Prefers the contact bound to the transport, then a lookup by the connected peer host;
        // null when neither finds one.
        app.transport.boundContactId?.let { app.contactRepository.getById(it) }?.let { return it }
        app.transport.connectedPeerHost?.let { app.contactRepository.findByPeerHost(it) }?.let { return it }
        return null
    }

    private suspend fun onCallAnswer(callId: String) {
        val current = _state.value
        // Only an answer to our own ringing outgoing call counts; repeats after the call left
        // OUTGOING_RINGING are ignored.
        if (current.phase != CallPhase.OUTGOING_RINGING || current.callId != callId) return
        ringTimeoutJob?.cancel()
        when (current.mediaPath) {
            CallMediaPath.LAN_UDP -> beginActiveCallLan(current)
            CallMediaPath.TOR_TCP -> beginActiveCallTor(current)
            // The caller becomes the offerer on the WebRTC path.
            CallMediaPath.WEBRTC -> beginWebRtcSignaling(current, asInitiator = true)
            null -> showEnded(app.getString(R.string.call_unknown_path))
        }
    }

    private suspend fun onCallReject(callId: String) {
        // Reject, end and busy from the peer all end the call locally without notifying back, each
        // with its own reason.
        val current = _state.value
        if (current.callId != callId) return
        endCallInternal(callId, notifyRemote = false, reason = app.getString(R.string.call_rejected))
    }

    private suspend fun onCallEnd(callId: String) {
        val current = _state.value
        if (current.callId != callId) return
        endCallInternal(callId, notifyRemote = false, reason = app.getString(R.string.call_disconnected))
    }

    private suspend fun onCallBusy(callId: String) {
        val current = _state.value
        if (current.callId != callId) return
        endCallInternal(callId, notifyRemote = false, reason = app.getString(R.string.call_busy))
    }

    // Starts WebRTC signaling: the initiator sends an offer, the receiver prepares to answer.
    private suspend fun beginWebRtcSignaling(base: VoiceCallState, asInitiator: Boolean) {
        val callId = base.callId ?: return
        webRtcMutex.withLock {
            // Ringing, LAN and Tor media and any earlier engine are stopped under the lock before
            // the new engine exists.
            ringTimeoutJob?.cancel()
            incomingRinger.stop()
            stopLanAudio()

            releaseWebRtcUnlocked()
            delay(150L)

            // Publishes SIGNALING_WEBRTC, which handleRtcSignal requires before it accepts an
            // offer or answer.
            _state.value = base.copy(
                phase = CallPhase.SIGNALING_WEBRTC,
                endReason = null,
                isInitiator = asInitiator,
            )

            val engine = WebRtcCallEngine(
                context = app,
                scope = scope,
                withVideo = base.isVideoEnabled,
                isInitiator = asInitiator,
                onLocalIceCandidate = { candidate -> onWebRtcIceCandidate(callId, candidate) },
                onConnected = { onWebRtcEngineConnected(callId) },
                onFailed = { reason -> onWebRtcEngineError(callId, reason) },
            )
            webRtc = engine
            // One job holds both track collectors, so releaseWebRtc stops them with the engine.
            videoTrackJob = scope.launch { subscribeVideoTracks(engine, this@VoiceCallManager) }
            // The timer starts before prepare, so a hang in prepare or in the offer still ends the
            // call after 45 seconds.
            startWebRtcTimeout(callId)

            try {
                // The answerer only prepares; the peer's offer later reaches handleRemoteOffer,
                // which sends the answer.
                if (!asInitiator) {
                    engine.prepareAnswerer()
                } else {
                    engine.prepareOfferer()
                    val offer = engine.createAndSendOffer()
                    val sent = app.transport.sendCallSignal(
                        callId,
                        CallRtcSignaling.encodeOffer(offer, base.isVideoEnabled),
                    )
                    // A failed send ends the call locally, without a notice to the peer.
                    if (!sent) {
                        showEnded(app.getString(R.string.call_webrtc_error))
                    }
                }
            } catch (e: Exception) {
                MeshLog.e("WebRTC signaling failed", e)
                // Prepare or offer failures end the call and notify the peer. Launched, because
                // endCallInternal takes webRtcMutex, which is held here.
                scope.launch {
                    endCallInternal(callId, notifyRemote = true, reason = app.getString(R.string.call_webrtc_failed))
                }
            }
        }
    }

    // Callbacks handed to the WebRTC engine while signaling a call.
    private fun onWebRtcIceCandidate(callId: String, candidate: IceCandidate) {
        // Candidates are queued rather than sent at once, so they go out at most one per
        // ICE_SEND_INTERVAL_MS.
        enqueueIceCandidate(callId, candidate)
    }

    private fun onWebRtcEngineConnected(callId: String) {
        // Engine callbacks are moved into the call scope, so state changes happen there.
        scope.launch {
            WebRtcConnectedHandler(this@VoiceCallManager, callId).run()
        }
    }

    private fun onWebRtcEngineError(callId: String, reason: String) {
        // The failure is handled in the call scope, like the connected callback.
        scope.launch {
            WebRtcFailureHandler(this@VoiceCallManager, callId, reason).run()
        }
    }

    private suspend fun handleRemoteOffer(signal: RtcSignal.Offer) {
        val call = _state.value
        val callId = call.callId ?: return
        val engine = webRtc ?: return
        try {
            // Video stays on once either side has asked for it.
            _state.update {
                it.copy(isVideoEnabled = it.isVideoEnabled || signal.withVideo)
            }
            // The engine returns the local answer SDP, which is sent back to the caller.
            val localSdp = engine.handleRemoteOffer(signal.sdp)
            val sent = app.transport.sendCallSignal(callId, CallRtcSignaling.encodeAnswer(localSdp))
            if (!sent) {
                showEnded(app.getString(R.string.call_webrtc_error))
            }
        } catch (e: Exception) {
            // Any failure while applying the offer ends the call and notifies the peer.
            MeshLog.e("handleRemoteOffer failed", e)
            endCallInternal(callId, notifyRemote = true, reason = app.getString(R.string.call_webrtc_failed))
        }
    }

    private suspend fun handleRemoteAnswer(signal: RtcSignal.Answer) {
        val call = _state.value
        val callId = call.callId ?: return
        val engine = webRtc ?: return
        try {
            // Any failure while applying the answer ends the call and notifies the peer.
            engine.handleRemoteAnswer(signal.sdp)
        } catch (e: Exception) {
            MeshLog.e("handleRemoteAnswer failed", e)
            endCallInternal(callId, notifyRemote = true, reason = app.getString(R.string.call_webrtc_failed))
        }
    }

    // Ends the call if WebRTC signaling has not connected within 45 seconds.
    private fun startWebRtcTimeout(callId: String) {
        // Only one timer runs at a time; a new signaling attempt replaces the old one.
        webRtcTimeoutJob?.cancel()
        webRtcTimeoutJob = scope.launch {
            delay(WEBRTC_SIGNALING_TIMEOUT_MS)
            val current = _state.value
            // Does nothing if the call changed or already left signaling; onWebRtcConnected also
            // cancels this job.
            if (current.callId != callId || current.phase != CallPhase.SIGNALING_WEBRTC) return@launch
            endCallInternal(
                callId,
                notifyRemote = true,
                reason = app.getString(R.string.call_webrtc_timeout)
            )
        }
    }

    internal fun handleCallAudio(packet: IncomingPacket.CallAudio) {
        val call = _state.value
        if (call.callId != packet.callId) return
        // Audio packets are used only on the Tor TCP path.
        if (call.mediaPath != CallMediaPath.TOR_TCP) return
        val callback = tcpAudioCallback ?: return
        // Ringing phases are accepted too: the Tor setup installs the callback before it publishes
        // ACTIVE, so frames arriving during setup still reach the jitter buffer.
        when (call.phase) {
            CallPhase.ACTIVE,
            CallPhase.OUTGOING_RINGING,
            CallPhase.INCOMING_RINGING -> callback(packet.seq, packet.audio)
            else -> Unit
        }
    }

    internal fun handleCallVideo(packet: IncomingPacket.CallVideo) {
        val call = _state.value
        if (call.callId != packet.callId) return
        if (call.mediaPath != CallMediaPath.TOR_TCP) return
        // Unlike audio, video needs an ACTIVE call with video enabled.
        if (!call.isVideoEnabled) return
        if (call.phase != CallPhase.ACTIVE) return
        val callback = tcpVideoCallback ?: return
        callback(packet.seq, packet.capturedAtMs, packet.jpeg)
    }

    internal suspend fun onWebRtcConnected(callId: String) {
        // The timer is cancelled first, even when the state check below fails.
        webRtcTimeoutJob?.cancel()
        val call = _state.value
        if (call.callId != callId || call.phase != CallPhase.SIGNALING_WEBRTC) return
        resetMediaCounters()
        // Each connected WebRTC call starts unmuted with the speaker off.
        _state.value = call.copy(
            phase = CallPhase.ACTIVE,
            startedAtMs = System.currentTimeMillis(),
            endReason = null,
            isMicMuted = false,
            isSpeakerOn = false,
            showCallStats = app.settingsRepository.isCallStatsEnabled()
        )
        startCallStatsMonitor()
        MeshLog.i("WebRTC call active $callId")
    }

    /** Starts LAN call media while holding the media setup lock. */
    private suspend fun beginActiveCallLan(base: VoiceCallState) {
        mediaSetupMutex.withLock {
            beginActiveCallLanLocked(base)
        }
    }

    private suspend fun beginActiveCallLanLocked(base: VoiceCallState) {
        val callId = base.callId ?: return
        // When the peer's TCP port is unknown, our own port is assumed for both sides.
        val peerTcp = base.peerTcpPort ?: app.settingsRepository.getTcpPort()
        val contactId = base.contactId
        val localTcp = app.settingsRepository.getTcpPort()
        // Both UDP voice ports are derived from the TCP ports, one on each side.
        val localVoice = VoiceUdpTransport.voicePortForTcp(localTcp)
        val remoteVoice = VoiceUdpTransport.voicePortForTcp(peerTcp)
        val host = resolveLanPeerHost(base) ?: return
        ringTimeoutJob?.cancel()
        incomingRinger.stop()
        stopLanAudio()
        releaseWebRtc()
        // Frames are encrypted only when the contact is known and has a public key; otherwise null
        // is passed to the transport.
        val crypto = contactId?.let { cid ->
            app.contactRepository.getById(cid)?.publicKey?.let { pk ->
                SessionCrypto(app.identityManager, pk)
            }
        }
        // The jitter callback captures this value; any later teardown bumps the counter and
        // silences this session's playback.
        audioSessionGeneration++
        val sessionGen = audioSessionGeneration
        val codec = OpusVoiceCodec(28_000)
        // 640-byte PCM frames; playback is skipped once a newer audio session has started.
        val jitter = VoiceJitterBuffer(640, scope, { pcm ->
            if (sessionGen == audioSessionGeneration) {
                audio.playFrame(pcm)
            }
        }, 2, 10)
        opusCodec = codec
        jitterBuffer = jitter
        val transport = VoiceUdpTransport(localVoice, scope)
        udp = transport
        val speaker = audio.defaultSpeakerForDevice()
        try {
            audio.prepareForCall(speaker)
            jitter.start()
            audio.startPlayback()
            transport.start(
                expectedCallId = callId,
                crypto = crypto,
                onFrame = { seq, data ->
                    // Payloads of exactly one PCM frame are raw audio, anything else is Opus.
                    val pcm = if (data.size == 640) {
                        data
                    } else {
                        codec.decode(data)
                    }
                    pcm?.let { jitter.push(seq, it) }
                },
                onRemoteHangup = {
                    scope.launch { ActiveCallLanEndCheck(this@VoiceCallManager, callId).run() }
                }
            )
            // A new call always starts unmuted.
            micCaptureMuted.set(false)
            audio.startCapture { pcmFrame ->
                sendCapturedVoiceFrame(pcmFrame, codec) { opus ->
                    transport.sendOpusFrame(callId, opus, host, remoteVoice)
                }
            }
        } catch (e: Exception) {
            // Any failure in audio or transport start ends the call and notifies the peer; the
            // ACTIVE state is never published.
            MeshLog.e("beginActiveCallLan audio failed", e)
            endCallInternal(callId, true, app.getString(R.string.call_audio_error))
            return
        }
        // Counters are reset only after setup succeeds, just before ACTIVE is published.
        resetMediaCounters()
        _state.value = base.copy(
            phase = CallPhase.ACTIVE,
            startedAtMs = System.currentTimeMillis(),
            isSpeakerOn = speaker,
            mediaPath = CallMediaPath.LAN_UDP,
            isMicMuted = false,
            endReason = null,
            showCallStats = app.settingsRepository.isCallStatsEnabled()
        )
        startCallStatsMonitor()
        MeshLog.i("LAN voice call active $callId (speaker=$speaker)")
    }

    private suspend fun beginActiveCallTor(base: VoiceCallState) {
        mediaSetupMutex.withLock { beginActiveCallTorLocked(base) }
    }

    private suspend fun beginActiveCallTorLocked(base: VoiceCallState) {
        val callId = base.callId ?: return
        // The Tor session is pinned again here, since this path runs for the caller and the callee
        // alike.
        base.contactId?.let { app.transport.pinActiveCallSession(it) }
        ringTimeoutJob?.cancel()
        incomingRinger.stop()
        stopLanAudio()
        releaseWebRtc()

        audioSessionGeneration++
        val audioGen = audioSessionGeneration
        val codec = OpusVoiceCodec(16000).also { opusCodec = it }
        val jitter = VoiceJitterBuffer(
            640,
            scope,
            { pcm -> if (audioGen == audioSessionGeneration) audio.playFrame(pcm) },
            6,
            20,
            120,
        ).also { jitterBuffer = it }

        // The transport is reset and starts sending before the receive callbacks exist.
        val transport = VoiceTcpTransport(app, scope).also { tcp = it }
        transport.reset()
        transport.startSending(callId)
        resetMediaCounters()

        // Decoded frames go to the jitter buffer; failures are logged at numbers 1, 2, 3, 50, 100
        // and so on.
        tcpAudioCallback = { seq, opus ->
            val pcm = codec.decode(opus)
            when {
                pcm != null -> {
                    decodeOkCount++
                    jitter.push(seq, pcm)
                }
                else -> {
                    decodeFailCount++
                    if (decodeFailCount <= 3 || decodeFailCount % 50 == 0) {
                        MeshLog.w("Opus decode fail #$decodeFailCount (ok=$decodeOkCount)")
                    }
                }
            }
        }
        // Local to this setup, so each call starts without a last sequence; only a repeat of the
        // immediately previous sequence is dropped.
        var lastVideoSeq = -1
        var videoFramesRx = 0
        // Captured once, so frames arriving after a teardown bumped the counter are ignored.
        val videoMediaGen = callMediaGeneration
        tcpVideoCallback = callback@{ frameSeq, capturedAtMs, jpeg ->
            // Ignore frames that arrive after the call's media generation changed.
            if (videoMediaGen != callMediaGeneration) return@callback
            if (jpeg.isEmpty() || frameSeq == lastVideoSeq) return@callback
            if (isTorVideoFrameTooStale(capturedAtMs)) {
                videoRxStaleDropped++
                if (videoRxStaleDropped <= 3 || videoRxStaleDropped % 30 == 0) {
                    val age = if (capturedAtMs > 0L) System.currentTimeMillis() - capturedAtMs else -1L
                    MeshLog.w(
                        "Tor video stale drop #$videoRxStaleDropped age=${age}ms limit=${torVideoRxAgeLimitMs()}ms seq=$frameSeq",
                    )
                }
                return@callback
            }
            // Only frames that are kept feed the latency EMA.
            noteTorVideoRxLatency(capturedAtMs)
            lastVideoSeq = frameSeq
            videoFramesRx++
            videoRxFrames++
            lastVideoRxBytes = jpeg.size
            jpegResolution(jpeg)?.let { lastVideoRxResolution = it }
            // Logs frames 1 and 2, then every twentieth.
            if (videoFramesRx <= 2 || videoFramesRx % 20 == 0) {
                val age = if (capturedAtMs > 0L) System.currentTimeMillis() - capturedAtMs else null
                val latency = age?.let { " age=${it}ms" }.orEmpty()
                MeshLog.i("Tor video rx #$videoFramesRx seq=$frameSeq ${jpeg.size} B$latency")
            }
            // The newest kept frame becomes the remote image in state.
            _state.update {
                it.copy(remoteTorVideoJpeg = jpeg)
            }
        }

        val withVideo = base.isVideoEnabled
        val videoQuality = app.settingsRepository.getTorVideoQuality()
        val speaker = audio.defaultSpeakerForDevice()

        try {
            audio.prepareForCall(speaker)
            jitter.start()
            audio.startPlayback()
            micCaptureMuted.set(false)
            audio.startCapture { frame ->
                sendCapturedVoiceFrame(frame, codec) { opus ->
                    transport.sendOpusFrame(callId, opus)
                }
            }
        } catch (e: Exception) {
            MeshLog.e("beginActiveCallTor audio failed", e)
            endCallInternal(callId, notifyRemote = true, reason = app.getString(R.string.call_audio_error))
            return
        }

        // The camera starts only after audio started, and only for a video call.
        if (withVideo) {
            torVideoCapture = TorVideoCapture(app, scope).also {
                it.start(videoQuality, torVideoFrameHandler(callId))
            }
        }

        // Fields of a previous media session are cleared for the new active call.
        _state.value = base.copy(
            phase = CallPhase.ACTIVE,
            startedAtMs = System.currentTimeMillis(),
            endReason = null,
            isSpeakerOn = speaker,
            mediaPath = CallMediaPath.TOR_TCP,
            isVideoEnabled = withVideo,
            localTorVideoJpeg = null,
            callStats = null,
            remoteTorVideoJpeg = null,
            torVideoQuality = videoQuality,
            showCallStats = app.settingsRepository.isCallStatsEnabled(),
        )
        startCallStatsMonitor()
        MeshLog.i("Tor TCP voice call active $callId (speaker=$speaker video=$withVideo quality=${videoQuality.label(app)})")
    }

    private fun startTransportWatcher(callId: String) {
        // Replaces any earlier watcher, so one watcher exists per call.
        transportWatchJob?.cancel()
        transportWatchJob = scope.launch {
            app.transport.isConnected.collect(TransportWatcher(this@VoiceCallManager, callId))
        }
    }

    private fun stopTransportWatcher() {
        transportWatchJob?.cancel()
        transportWatchJob = null
    }

    // Nowe połączenie można zacząć tylko w stanie IDLE lub ENDED; ENDED jest najpierw czyszczony.
    private fun prepareForNewCall(): Boolean =
        when (_state.value.phase) {
            CallPhase.IDLE -> true
            // Clearing ENDED here cuts the end display short; the delayed reset in endCallInternal
            // or showEnded then finds another phase and leaves the new call alone.
            CallPhase.ENDED -> {
                resetCallStateLocal()
                true
            }
            else -> false
        }

    private fun resetCallStateLocal() {
        // Stops timers, watcher, ICE sender, ringer, stats and media, then publishes the idle
        // state.
        ringTimeoutJob?.cancel()
        webRtcTimeoutJob?.cancel()
        stopTransportWatcher()
        stopIceSender()
        incomingRinger.stop()
        stopCallStatsMonitor()
        stopLanAudio()
        _state.value = VoiceCallState()
    }

    /**
     * One sender loop runs at a time. It sends one candidate, waits ICE_SEND_INTERVAL_MS and
     * repeats, so three queued candidates take about 75 ms.
     */
    private fun enqueueIceCandidate(callId: String, candidate: IceCandidate): Unit = synchronized(pendingIceCandidates) {
        pendingIceCandidates.add(candidate)
        if (iceSendJob?.isActive == true) return
        iceSendJob = scope.launch {
            while (true) {
                val next = synchronized(pendingIceCandidates) {
                    pendingIceCandidates.poll().also {
                        // Under the same lock as add, the empty loop clears the job field, so a
                        // candidate added afterwards starts a new loop; the identity check lets
                        // only the registered loop clear it.
                        if (it == null && iceSendJob === coroutineContext[Job]) iceSendJob = null
                    }
                } ?: break
                val json = CallRtcSignaling.encodeIce(next.sdpMid, next.sdpMLineIndex, next.sdp)
                app.transport.sendCallSignal(callId, json)
                delay(ICE_SEND_INTERVAL_MS)
            }
        }
    }

    private fun stopIceSender() {
        iceSendJob?.cancel()
        iceSendJob = null
        // Pending candidates are dropped, so they are not sent into a later call.
        pendingIceCandidates.clear()
    }

    /**
     * Runs in a fixed order: timers, watcher, ICE sender, ringer and notification first, then
     * video tracks and media, then the end notice, then the engine, and finally ENDED for 400 ms
     * before idle.
     */
    internal suspend fun endCallInternal(callId: String, notifyRemote: Boolean, reason: String?) {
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
        // The notice goes out before the state is replaced, because notifyPeerCallEnded reads
        // path, host and port from the current state.
        if (notifyRemote && _state.value.phase != CallPhase.IDLE) {
            notifyPeerCallEnded(callId)
        }
        releaseWebRtc()
        _state.value = VoiceCallState(phase = CallPhase.ENDED, endReason = reason)
        delay(400)
        // Goes idle only if nothing replaced the ENDED state during the pause.
        if (_state.value.phase == CallPhase.ENDED) {
            _state.value = VoiceCallState()
        }
    }

    private fun showEnded(message: String) {
        // The synchronous part stops watcher, ringer, notification and media; releasing the engine
        // and the 2000 ms ENDED display run launched, since releaseWebRtc suspends.
        stopTransportWatcher()
        incomingRinger.stop()
        app.callNotifier.dismiss()
        stopLanAudio()
        scope.launch {
            releaseWebRtc()
            _state.value = VoiceCallState(phase = CallPhase.ENDED, endReason = message)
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
        // Snapshot taken before the retries, so path, host and port stay those of the ending call.
        val s = _state.value
        for (attempt in 0 until 5) {
            // 9 = CALL_END
            if (app.transport.sendCall(9, callId)) {
                MeshLog.i("CALL_END wysłany przez Tor (próba ${attempt + 1})")
                return
            }
            // Waits 100, 200, 300, 400 and 500 ms after the five failed attempts, 1500 ms in all
            // before the fallback.
            delay(100L * (attempt + 1))
        }
        MeshLog.w("CALL_END przez Tor nieudany — fallback UDP")
        // The UDP fallback applies only to LAN calls.
        if (s.mediaPath != CallMediaPath.LAN_UDP) return
        val host = resolveLanPeerHost(s) ?: return
        val tcpPort = s.peerTcpPort ?: app.settingsRepository.getTcpPort()
        val peerVoicePort = VoiceUdpTransport.voicePortForTcp(tcpPort)
        val localVoicePort = VoiceUdpTransport.voicePortForTcp(app.settingsRepository.getTcpPort())
        val currentUdp = udp
        // Uses the live UDP transport if one exists, otherwise a one-off burst sent from the local
        // voice port.
        if (currentUdp != null) {
            currentUdp.sendCallEnd(callId, host, peerVoicePort)
        } else {
            VoiceUdpTransport.sendCallEndBurst(callId, host, peerVoicePort, localVoicePort)
        }
    }

    private suspend fun resolveLanPeerHost(state: VoiceCallState): String? {
        // The contact's trimmed address wins only when the contact is found and LAN-reachable; a
        // blank address such as "  " falls back to the stored peer host.
        val cid = state.contactId ?: return state.peerHost
        val c = app.contactRepository.getById(cid) ?: return state.peerHost
        if (!app.hasLanCallReachable(c)) return state.peerHost
        return c.ipAddress?.trim().orEmpty().ifEmpty { state.peerHost }
    }

    private fun resetMediaCounters() {
        decodeOkCount = 0
        decodeFailCount = 0
        videoTxFrames = 0
        videoRxFrames = 0
        videoRxStaleDropped = 0
        // The EMA returns to 2600 ms, so a new call starts with a 4000 ms stale limit.
        videoRxLatencyEmaMs = VIDEO_RX_LATENCY_EMA_INITIAL_MS
        lastVideoTxBytes = 0
        lastVideoRxBytes = 0
        lastVideoTxResolution = null
        lastVideoRxResolution = null
    }

    private fun jpegResolution(jpeg: ByteArray): String? {
        if (jpeg.isEmpty()) return null
        // Decodes bounds only, with no pixels allocated; a failed decode leaves non-positive
        // sizes, which give null.
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
        val w = opts.outWidth
        val h = opts.outHeight
        return if (w > 0 && h > 0) "${w}×${h}" else null
    }

    private fun startCallStatsMonitor() {
        statsJob?.cancel()
        // When stats are disabled the old snapshot is cleared and no loop starts.
        if (!app.settingsRepository.isCallStatsEnabled()) {
            _state.update { it.copy(callStats = null) }
            return
        }
        statsJob = scope.launch {
            while (isActive) {
                val st = _state.value
                // The loop exits when the phase leaves ACTIVE, so it stops after a call ends even
                // if nothing cancels it.
                if (st.phase != CallPhase.ACTIVE) break
                _state.update { it.copy(callStats = buildCallStats(it)) }
                delay(1_000)
            }
        }
    }

    private fun stopCallStatsMonitor() {
        statsJob?.cancel()
        statsJob = null
    }

    /**
     * Combines fields of the given state with manager counters read at call time; with no jitter
     * buffer the buffered count is 0.
     */
    private fun buildCallStats(state: VoiceCallState): CallConnectionStats =
        CallConnectionStats(
            mediaPathLabel = when (state.mediaPath) {
                CallMediaPath.LAN_UDP -> app.getString(R.string.call_path_lan_udp)
                CallMediaPath.TOR_TCP -> app.getString(R.string.call_path_tor_tcp)
                CallMediaPath.WEBRTC -> app.getString(R.string.call_path_webrtc)
                else -> app.getString(R.string.call_path_unknown)
            },
            audioRxFrames = decodeOkCount,
            audioDecodeFails = decodeFailCount,
            videoTxFrames = videoTxFrames,
            videoRxFrames = videoRxFrames,
            lastVideoTxBytes = lastVideoTxBytes,
            lastVideoRxBytes = lastVideoRxBytes,
            videoTxResolution = lastVideoTxResolution,
            videoRxResolution = lastVideoRxResolution,
            jitterBuffered = jitterBuffer?.pendingFrameCount() ?: 0,
            transportConnected = app.transport.isConnected.value,
            videoEnabled = state.isVideoEnabled,
            videoQualityLabel = state.torVideoQuality.label(app),
            targetFps = state.torVideoQuality.fpsApprox,
            updatedAtMs = System.currentTimeMillis()
        )

    private fun refreshIncomingCallPresentation(withVideo: Boolean) {
        val st = _state.value
        // Only a call that is still ringing and has a contact gets its notification refreshed.
        if (st.phase != CallPhase.INCOMING_RINGING) return
        val id = st.contactId ?: return
        scope.launch {
            val contact = app.contactRepository.getById(id) ?: return@launch
            app.callNotifier.showIncoming(contact.id, contact.name, withVideo)
        }
    }

    private fun stopLanAudio() {
        // Bumping both generations makes late audio and video callbacks of the old session drop
        // their output; the stats monitor stops too, and each media setup starts it again.
        callMediaGeneration++
        stopCallStatsMonitor()
        audioSessionGeneration++
        micCaptureMuted.set(false)
        // Tears down every non-WebRTC media resource: jitter buffer, UDP and TCP transports with
        // their callbacks, camera capture, audio and codec.
        jitterBuffer?.stop()
        jitterBuffer = null
        udp?.stop()
        udp = null
        tcp?.stop()
        tcp = null
        tcpAudioCallback = null
        tcpVideoCallback = null
        torVideoCapture?.stop()
        torVideoCapture = null
        audio.stop()
        opusCodec = null
    }

    private suspend fun releaseWebRtc() {
        // Must not be called while webRtcMutex is held, since the lock is not reentrant.
        webRtcMutex.withLock { releaseWebRtcUnlocked() }
    }

    private suspend fun releaseWebRtcUnlocked() {
        // The track collectors stop first, then the field is cleared before release, so later
        // readers find no engine.
        videoTrackJob?.cancel()
        videoTrackJob = null
        val engine = webRtc
        webRtc = null
        engine?.release()
    }

    fun stop() {
        // Stops listening for packets; start can begin a new listener later, since it checks
        // whether the job is active.
        listenerJob?.cancel()
        ringTimeoutJob?.cancel()
        incomingRinger.stop()
        stopLanAudio()
        // The idle state is published only after the WebRTC engine is released, so observers never
        // see an idle call while an engine still exists. This part runs later in the call scope,
        // after stop() has returned.
        scope.launch {
            releaseWebRtc()
            _state.value = VoiceCallState()
        }
    }

    // Maximum accepted age of a received Tor video frame, based on the smoothed latency.
    private fun torVideoRxAgeLimitMs(): Long =
        (videoRxLatencyEmaMs + VIDEO_RX_AGE_HEADROOM_MS).toLong().coerceIn(VIDEO_RX_MIN_ACCEPT_AGE_MS, VIDEO_RX_ABSOLUTE_MAX_AGE_MS)

    companion object {
        private const val RING_TIMEOUT_MS = 30_000L
        private const val INVITE_WAIT_MS = 400L
        /** Grace period before a transport drop ends the call. */
        private const val TRANSPORT_DROP_GRACE_MS = 4_000L
        // startWebRtcTimeout waits this long for the WebRTC connection.
        private const val WEBRTC_SIGNALING_TIMEOUT_MS = 45_000L
        // The gap between two ICE candidates sent by the sender loop.
        private const val ICE_SEND_INTERVAL_MS = 25L

        /** Maksymalny wiek odebranej klatki wideo. */
        private const val VIDEO_RX_ABSOLUTE_MAX_AGE_MS = 9_000L

        /** Bufor dodawany do opóźnienia Tor przy progu wieku klatki. */
        private const val VIDEO_RX_AGE_HEADROOM_MS = 1_400.0

        /** Minimalny próg wieku klatki. */
        private const val VIDEO_RX_MIN_ACCEPT_AGE_MS = 3_200L

        /** Początkowa wartość EMA opóźnienia odbioru wideo. */
        private const val VIDEO_RX_LATENCY_EMA_INITIAL_MS = 2_600.0

        /** EMA α na nowy sample. */
        private const val VIDEO_RX_LATENCY_EMA_ALPHA = 0.12

        // A zero-filled 640-byte PCM frame, the size both jitter buffers use, encoded in place of
        // captured audio while the microphone is muted.
        private val SILENCE_PCM_FRAME = ByteArray(640)
    }
}
