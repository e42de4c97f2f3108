package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.util.MeshLog
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.webrtc.IceCandidate

// Coordinates call state, the incoming packet listener and the outgoing call setup.
class VoiceCallManager(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    private val audio = VoiceCallAudio(app, scope)
    private val incomingRinger = IncomingCallRinger(app, scope)

    private val webRtcMutex = Mutex()
    private val mediaSetupMutex = Mutex()
    private var audioSessionGeneration = 0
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
    private var tcpAudioCallback: ((Int, ByteArray) -> Unit)? = null
    private var tcpVideoCallback: ((Int, Long, ByteArray) -> Unit)? = null
    private val pendingIceCandidates = ConcurrentLinkedQueue<IceCandidate>()
    private val acceptIncomingInFlight = java.util.concurrent.atomic.AtomicBoolean(false)
    private var iceSendJob: Job? = null
    private var opusCodec: OpusVoiceCodec? = null
    private var listenerJob: Job? = null
    private var ringTimeoutJob: Job? = null
    private val micCaptureMuted = java.util.concurrent.atomic.AtomicBoolean(false)

    private var videoRxFrames = 0
    private var videoTxFrames = 0
    private var videoRxStaleDropped = 0
    private var lastVideoRxResolution: String? = null
    private var lastVideoTxResolution: String? = null
    private var videoRxLatencyEmaMs: Double = VIDEO_RX_LATENCY_EMA_INITIAL_MS
    private var decodeFailCount = 0
    private var decodeOkCount = 0
    private var lastVideoRxBytes = 0
    private var lastVideoTxBytes = 0

    fun start() {
        // Only one listener may collect incoming packets at a time. Calling start again while it
        // is active does nothing, so packets are never handled twice.
        if (listenerJob?.isActive == true) return
        listenerJob = scope.launch {
            app.transport.incomingPackets.collect { packet ->
                when (packet) {
                    is IncomingAudioPacket -> audio.enqueueIncoming(packet.audio)
                    is IncomingCallControlPacket -> handleControl(packet.control, packet.senderIp, packet.fromOnion)
                    is IncomingCallSignalPacket -> handleSignal(packet.packet, packet.senderIp, packet.fromOnion)
                    else -> Unit
                }
            }
        }
    }

    fun startOutgoing(contactId: Long, withVideo: Boolean = false) {
        // If prepareForNewCall refuses, nothing is launched and the state is left untouched.
        if (!prepareForNewCall()) {
            MeshLog.w("Call already active")
            return
        }
        scope.launch {
            // An unknown contact ends the call before the state ever reaches OUTGOING_RINGING.
            val contact = app.contactRepository.getById(contactId) ?: run {
                showEnded(app.getString(R.string.call_contact_not_found))
                return@launch
            }
            val mediaPath = app.resolveCallMediaPath(contact, withVideo)
            // A fresh id for each outgoing call. The ring timeout below compares against it so
            // that a timer from an earlier call cannot end a later one.
            val callId = UUID.randomUUID().toString()
            _state.value = VoiceCallState(
                phase = CallPhase.OUTGOING_RINGING,
                callId = callId,
                contactId = contactId,
                peerIp = contact.ipAddress,
                peerPort = contact.port,
                mediaPath = mediaPath,
                videoWanted = withVideo,
                isOutgoing = true,
            )
            // The watcher is keyed to this callId and starts before the Tor connection attempt, so
            // setup runs with it already in place.
            startTransportWatcher(callId)
            app.ensureTorForSession()
            app.setCryptoContact(contact)
            app.setConnectedContactId(contactId)
            MeshLog.i("Call: nawiązywanie sesji Tor do ${contact.name} (odbiorca może być w tle)")
            // A failed connection ends the call before the session is pinned or any call packet is
            // sent.
            if (!app.ensureConnectedForCall(contactId)) {
                showEnded(app.getString(R.string.call_connect_failed, contact.name))
                return@launch
            }
            app.transport.pinActiveCallSession(contactId)
            app.ensureSessionCrypto()
            // If this send fails, no invite signal goes out.
            if (!app.transport.sendCall(6, callId)) {
                showEnded(app.getString(R.string.call_dial_failed))
                return@launch
            }
            // Only the WEBRTC and TOR_TCP paths get an invite signal. Any other media path relies
            // on the call packet alone.
            if (mediaPath == CallMediaPath.WEBRTC || mediaPath == CallMediaPath.TOR_TCP) {
                app.transport.sendCallSignal(
                    callId,
                    CallRtcSignaling.encodeInvite(withVideo, mediaPath),
                )
            }
            // The timer fires after RING_TIMEOUT_MS (30 s).
            ringTimeoutJob = scope.launch {
                delay(RING_TIMEOUT_MS)
                // Both checks are needed. The call is ended only if it is still ringing and still
                // the same call. An answered call or a newer call is left alone.
                if (_state.value.phase == CallPhase.OUTGOING_RINGING &&
                    _state.value.callId == callId
                ) {
                    app.transport.endCall(callId = callId, sendNotice = false)
                    showEnded(app.getString(R.string.call_no_answer))
                }
            }
        }
    }

    companion object {
        private const val RING_TIMEOUT_MS = 30_000L
        private const val INVITE_WAIT_MS = 400L
        /** Grace period before a transport drop ends the call. */
        private const val TRANSPORT_DROP_GRACE_MS = 4_000L
        private const val WEBRTC_SIGNALING_TIMEOUT_MS = 45_000L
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

        private val SILENCE_PCM_FRAME = ByteArray(640)
    }
}
