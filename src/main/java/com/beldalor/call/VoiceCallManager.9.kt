package com.beldalor.call

import android.graphics.BitmapFactory
import com.beldalor.BeldaLorApp
import com.beldalor.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VoiceCallManager(internal val app: BeldaLorApp) {

    /**
     * SupervisorJob keeps one failed child from cancelling the others. The Main dispatcher keeps
     * these plain vars on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(VoiceCallState())
    private val state: StateFlow<VoiceCallState> = _state
    private val audio = VoiceCallAudio(app)
    private val incomingRinger = IncomingCallRinger(app)
    private val webRtcMutex = Mutex()
    private var udp: VoiceUdpTransport? = null
    private var tcp: VoiceTcpTransport? = null
    private var tcpAudioCallback: ((Int, ByteArray) -> Unit)? = null
    private var tcpVideoCallback: ((Int, Long, ByteArray) -> Unit)? = null
    private var jitterBuffer: VoiceJitterBuffer? = null
    private var torVideoCapture: TorVideoCapture? = null
    private val micCaptureMuted = AtomicBoolean(false)
    private var callMediaGeneration = 0
    private var audioSessionGeneration = 0
    private var opusCodec: OpusVoiceCodec? = null
    private var videoTrackJob: Job? = null
    private var webRtc: WebRtcCallEngine? = null
    private var videoTxFrames = 0
    private var videoRxFrames = 0
    private var videoRxStaleDropped = 0
    /**
     * Seed for the smoothed receive latency, reused by resetMediaCounters. With 2600 ms the Tor
     * frame age limit starts at 2600 + 1400 = 4000 ms, inside the 3200..9000 ms clamp.
     */
    private var videoRxLatencyEmaMs = 2_600.0
    private var lastVideoTxBytes = 0
    private var lastVideoRxBytes = 0
    private var lastVideoTxResolution: String? = null
    private var lastVideoRxResolution: String? = null
    private var decodeOkCount = 0
    private var decodeFailCount = 0
    private var statsJob: Job? = null
    private var listenerJob: Job? = null
    private var ringTimeoutJob: Job? = null

    private fun resetMediaCounters() {
        decodeOkCount = 0
        decodeFailCount = 0
        videoTxFrames = 0
        videoRxFrames = 0
        videoRxStaleDropped = 0
        videoRxLatencyEmaMs = 2_600.0
        lastVideoTxBytes = 0
        lastVideoRxBytes = 0
        lastVideoTxResolution = null
        lastVideoRxResolution = null
    }

    private fun jpegResolution(jpeg: ByteArray): String? {
        if (jpeg.isEmpty()) return null
        // Only the header is read, so no bitmap is allocated. Unreadable data leaves non-positive
        // sizes and the function returns null.
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
        val w = opts.outWidth
        val h = opts.outHeight
        return if (w > 0 && h > 0) "${w}×${h}" else null
    }

    private fun startCallStatsMonitor() {
        // Cancels any earlier loop so only one monitor updates callStats.
        statsJob?.cancel()
        if (!app.settingsRepository.isCallStatsEnabled()) {
            _state.update { it.copy(callStats = null) }
            return
        }
        statsJob = scope.launch {
            while (isActive) {
                val st = _state.value
                // Stops updating as soon as the call leaves ACTIVE. The phase is re-read every
                // second.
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

    private fun buildCallStats(state: VoiceCallState): CallConnectionStats =
        CallConnectionStats(
            mediaPathLabel = when (state.mediaPath) {
                CallMediaPath.LAN_UDP -> app.getString(R.string.call_path_lan_udp)
                CallMediaPath.TOR_TCP -> app.getString(R.string.call_path_tor_tcp)
                CallMediaPath.WEBRTC -> app.getString(R.string.call_path_webrtc)
                else -> app.getString(R.string.call_path_unknown)
            },
            decodeOk = decodeOkCount,
            decodeFail = decodeFailCount,
            videoTxFrames = videoTxFrames,
            videoRxFrames = videoRxFrames,
            lastVideoTxBytes = lastVideoTxBytes,
            lastVideoRxBytes = lastVideoRxBytes,
            lastVideoTxResolution = lastVideoTxResolution,
            lastVideoRxResolution = lastVideoRxResolution,
            jitterBufferedFrames = jitterBuffer?.pendingFrameCount() ?: 0,
            torOnionConnected = app.transport.isConnected().value,
            isVideoCall = state.isVideoEnabled,
            torVideoQualityLabel = state.torVideoQuality.label(app),
            torVideoFpsApprox = state.torVideoQuality.fpsApprox,
            snapshotMs = System.currentTimeMillis()
        )

    private fun refreshIncomingCallPresentation(withVideo: Boolean) {
        val st = _state.value
        // Does nothing unless the call is still ringing. A contact that no longer exists gets no
        // notification.
        if (st.phase != CallPhase.INCOMING_RINGING) return
        val id = st.contactId ?: return
        scope.launch {
            val contact = app.contactRepository.getById(id) ?: return@launch
            app.callNotifier.showIncoming(contact.id, contact.name, withVideo)
        }
    }

    private fun stopLanAudio() {
        // Both generation counters change before teardown, so work that captured the earlier value
        // no longer matches the current session.
        callMediaGeneration++
        stopCallStatsMonitor()
        audioSessionGeneration++
        micCaptureMuted.set(false)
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
        webRtcMutex.withLock { releaseWebRtcUnlocked() }
    }

    /**
     * The caller must hold webRtcMutex; releaseWebRtc takes it.
     */
    private suspend fun releaseWebRtcUnlocked() {
        videoTrackJob?.cancel()
        videoTrackJob = null
        // The field is cleared before release() so nothing reaching webRtc during the release sees
        // an engine that is shutting down.
        val engine = webRtc
        webRtc = null
        engine?.release()
    }

    fun stop() {
        listenerJob?.cancel()
        ringTimeoutJob?.cancel()
        incomingRinger.stop()
        stopLanAudio()
        // The idle state is published only after the WebRTC engine is released, so observers never
        // see an idle call while an engine still exists. This part runs later on the main scope,
        // after stop() has returned.
        scope.launch {
            releaseWebRtc()
            _state.value = VoiceCallState()
        }
    }

    // Maximum accepted age of a received Tor video frame, based on the smoothed latency.
    private fun torVideoRxAgeLimitMs(): Long =
        (videoRxLatencyEmaMs + 1_400.0).toLong().coerceIn(3_200L, 9_000L)

    companion object
}
