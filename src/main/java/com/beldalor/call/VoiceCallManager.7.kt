package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.util.MeshLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VoiceCallManager(internal val app: BeldaLorApp) {

    private val scope: CoroutineScope = app.applicationScope
    private val audio = VoiceCallAudio(app)
    internal val _state = MutableStateFlow(VoiceCallState())
    private val state: StateFlow<VoiceCallState> = _state
    private val micCaptureMuted = AtomicBoolean(false)
    private val incomingRinger = IncomingCallRinger(app, audio)
    private val mediaSetupMutex = Mutex()
    private var ringTimeoutJob: Job? = null
    private var transportWatchJob: Job? = null


    // Tor TCP transport (voice + optional video)
    private var tcp: VoiceTcpTransport? = null
    private var opusCodec: OpusVoiceCodec? = null
    private var jitterBuffer: VoiceJitterBuffer? = null
    private var torVideoCapture: TorVideoCapture? = null


    private var tcpAudioCallback: ((Int, ByteArray) -> Unit)? = null
    private var tcpVideoCallback: ((Int, Long, ByteArray) -> Unit)? = null


    /** Incremented for every active call; a jitter buffer of an earlier call stops playing once it changes. */
    private var audioSessionGeneration = 0
    private var callMediaGeneration = 0
    private var decodeOkCount = 0
    private var decodeFailCount = 0
    private var videoRxFrames = 0
    private var videoRxStaleDropped = 0
    private var lastVideoRxBytes = 0
    private var lastVideoRxResolution: String? = null

    private suspend fun beginActiveCallTor(base: VoiceCallState) {
        // Holding the mutex keeps two call setups from interleaving their teardown and creation of
        // the shared codec, jitter buffer and transport fields.
        mediaSetupMutex.withLock { beginActiveCallTorLocked(base) }
    }

    private suspend fun beginActiveCallTorLocked(base: VoiceCallState) {
        val callId = base.callId ?: return
        base.contactId?.let { app.transport.pinActiveCallSession(it) }
        // Ringing, the LAN audio path and WebRTC are stopped first so that only the Tor TCP path
        // is active for this call.
        ringTimeoutJob?.cancel()
        incomingRinger.stop()
        stopLanAudio()
        releaseWebRtc()

        // The playback lambda compares against this captured value, so a jitter buffer left from
        // an earlier call plays nothing after this increment.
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

        val transport = VoiceTcpTransport(app, scope).also { tcp = it }
        transport.reset()
        transport.startSending(callId)
        resetMediaCounters()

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
        // These are local to this call's callback, so duplicate detection and the rx log count
        // start fresh for every call.
        var lastVideoSeq = -1
        var videoFramesRx = 0
        val videoMediaGen = callMediaGeneration
        tcpVideoCallback = callback@{ frameSeq, capturedAtMs, jpeg ->
            // Ignore frames that arrive after the call's media generation changed.
            if (videoMediaGen != callMediaGeneration) return@callback
            // Empty payloads and a repeat of the last accepted sequence number are dropped before
            // any counters change.
            if (jpeg.isEmpty() || frameSeq == lastVideoSeq) return@callback
            if (isTorVideoFrameTooStale(capturedAtMs)) {
                videoRxStaleDropped++
                if (videoRxStaleDropped <= 3 || videoRxStaleDropped % 30 == 0) {
                    // An age of -1 means the frame had no capture timestamp.
                    val age = if (capturedAtMs > 0L) System.currentTimeMillis() - capturedAtMs else -1L
                    MeshLog.w(
                        "Tor video stale drop #$videoRxStaleDropped age=${age}ms limit=${torVideoRxAgeLimitMs()}ms seq=$frameSeq",
                    )
                }
                return@callback
            }
            noteTorVideoRxLatency(capturedAtMs)
            lastVideoSeq = frameSeq
            videoFramesRx++
            videoRxFrames++
            lastVideoRxBytes = jpeg.size
            jpegResolution(jpeg)?.let { lastVideoRxResolution = it }
            // Logs the first two frames and then every 20th frame.
            if (videoFramesRx <= 2 || videoFramesRx % 20 == 0) {
                val age = if (capturedAtMs > 0L) System.currentTimeMillis() - capturedAtMs else null
                val latency = age?.let { " age=${it}ms" }.orEmpty()
                MeshLog.i("Tor video rx #$videoFramesRx seq=$frameSeq ${jpeg.size} B$latency")
            }
            _state.update {
                it.copy(remoteVideoFrame = jpeg)
            }
        }

        val withVideo = base.isVideoEnabled
        val videoQuality = app.settingsRepository.torVideoQuality
        val speaker = audio.defaultSpeakerForDevice()

        try {
            audio.prepareForCall(speaker)
            jitter.start()
            audio.startPlayback()
            // Each call starts with the microphone unmuted, whatever the previous call left set.
            micCaptureMuted.set(false)
            audio.startCapture { frame ->
                sendCapturedVoiceFrame(frame, codec) { opus ->
                    transport.sendOpusFrame(callId, opus)
                }
            }
        } catch (e: Exception) {
            MeshLog.e("beginActiveCallTor audio failed", e)
            // If audio fails, the call ends and the peer is told. Video is never started and the
            // phase never becomes ACTIVE.
            endCallInternal(callId, notifyPeer = true, reason = app.getString(R.string.call_audio_error))
            return
        }

        // Video capture starts only after audio setup has succeeded.
        if (withVideo) {
            torVideoCapture = TorVideoCapture(app, scope).also {
                it.start(videoQuality, torVideoFrameHandler(callId))
            }
        }

        // Fields of a previous media session are cleared for the new active call.
        _state.value = base.copy(
            phase = CallPhase.ACTIVE,
            activeSinceMs = System.currentTimeMillis(),
            errorMessage = null,
            isTorVideoSession = false,
            isSpeakerOn = speaker,
            mediaPath = CallMediaPath.TOR_TCP,
            isVideoEnabled = withVideo,
            localVideoFrame = null,
            remoteVideoResolution = null,
            callStats = null,
            remoteVideoFrame = null,
            usingWebRtcMedia = true,
            torVideoQuality = videoQuality,
            statsEnabled = app.settingsRepository.isCallStatsEnabled,
        )
        startCallStatsMonitor()
        MeshLog.i("Tor TCP voice call active $callId (speaker=$speaker video=$withVideo quality=${videoQuality.label(app)})")
    }

    private fun startTransportWatcher(callId: String) {
        // Cancelling the previous job keeps a single collector on the connection state.
        transportWatchJob?.cancel()
        transportWatchJob = scope.launch {
            app.transport.isConnected.collect(transportWatchCollector(this@VoiceCallManager, callId))
        }
    }
}
