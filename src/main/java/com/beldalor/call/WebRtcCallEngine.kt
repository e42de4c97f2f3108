/*
 * Runs one WebRTC call with audio and, optionally, video. It sets the audio route and gets a
 * shared factory, builds a peer connection with a local microphone track and an optional camera
 * track, and exchanges SDP offers and answers as plain strings that the caller carries over its
 * own signalling. The offerer calls prepareOfferer, then createAndSendOffer, then
 * handleRemoteAnswer. The answerer calls prepareAnswerer, then handleRemoteOffer, which builds the
 * connection lazily. Connection events reach the owner through the constructor callbacks launched
 * in scope and through the two video StateFlows, and release tears everything down once.
 */
package com.beldalor.call

import android.content.Context
import android.media.AudioManager
import com.beldalor.util.MeshLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * withVideo decides two things: whether video is requested for receiving and whether a camera
 * track is attempted. The three callbacks report local ICE candidates, the first successful
 * connection, and failures.
 */
class WebRtcCallEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    private val withVideo: Boolean,
    private val isInitiator: Boolean,
    private val onLocalIceCandidate: (IceCandidate) -> Unit,
    private val onConnected: () -> Unit,
    private val onFailed: (String) -> Unit
) {
    /**
     * Read from WebRtcContext on every access rather than held here. addLocalTracks uses its
     * context when it creates the camera's SurfaceTextureHelper.
     */
    val eglBase: EglBase get() = WebRtcContext.eglBase

    /**
     * Set by the observer when the remote side adds a video track and cleared by release, so a
     * collector sees null before any remote video and after teardown.
     */
    private val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()

    /**
     * Set only after the camera starts capturing and its track is added. It stays null for
     * audio-only calls, when no camera exists, or when capture fails.
     */
    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * createPeerConnection and addLocalTracks create these resources, and release disposes each
     * one and sets it to null, so any of them may be null at any point.
     */
    private var peerConnection: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var audioSource: org.webrtc.AudioSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideo: VideoTrack? = null
    /**
     * released makes release run only once and stops preparing or adding candidates afterwards.
     * connectedNotified makes onConnected fire once although ICE can report both CONNECTED and
     * COMPLETED, and it also gates the DISCONNECTED failure, so a drop before any connection is
     * not reported.
     */
    private var released = false
    private var connectedNotified = false

    /**
     * Video is requested for receiving only when withVideo is set. The same constraints are used
     * for both offers and answers.
     */
    private val mediaConstraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (withVideo) "true" else "false")
        )
    }

    private val rtcConfig = PeerConnection.RTCConfiguration(
        listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
        )
    ).apply {
        // Unified Plan semantics match the addTrack and onTrack calls below.
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // Continual gathering keeps producing candidates after the first gathering pass, and each
        // one goes to onLocalIceCandidate.
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
    }

    /**
     * Offerer setup: the connection and local tracks must exist before createAndSendOffer, which
     * throws if peerConnection is still null.
     */
    suspend fun prepareOfferer() {
        WebRtcThread.runSuspend {
            check(!released) { "Engine already released" }
            prepareAudioRoute()
            val factory = WebRtcContext.ensureFactory(context, withVideo)
            createPeerConnection(factory)
            addLocalTracks(factory)
        }
    }

    /**
     * Answerer setup only routes audio and ensures the factory. The connection is built later by
     * handleRemoteOffer, once the offer SDP is known.
     */
    suspend fun prepareAnswerer(): PeerConnectionFactory = WebRtcThread.runSuspend {
        check(!released) { "Engine already released" }
        prepareAudioRoute()
        WebRtcContext.ensureFactory(context, withVideo)
    }

    /**
     * Runs before any peer connection exists, so audio starts in communication mode with the
     * speaker off. setSpeakerEnabled can switch the speaker later, and release restores
     * MODE_NORMAL.
     */
    private fun prepareAudioRoute() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
    }

    /**
     * Creates the offer, applies it as the local description, which starts ICE gathering and so
     * the onLocalIceCandidate calls, and returns the SDP text for the caller to send.
     */
    suspend fun createAndSendOffer(): String = WebRtcThread.runSuspend {
        val pc = peerConnection ?: error("PeerConnection not ready")
        val offer = createOfferBlocking(pc, mediaConstraints)
        pc.setLocalDescriptionBlocking(offer)
        offer.description
    }

    suspend fun handleRemoteOffer(sdp: String): String = WebRtcThread.runSuspend {
        check(!released) { "Engine already released" }
        val factory = WebRtcContext.ensureFactory(context, withVideo)
        // Builds the connection only if it does not exist yet. A later offer on an existing
        // connection reuses it and its tracks.
        if (peerConnection == null) {
            createPeerConnection(factory)
            addLocalTracks(factory)
        }
        val pc = peerConnection ?: error("PeerConnection not ready")
        val remote = SessionDescription(SessionDescription.Type.OFFER, sdp)
        // The remote offer must be set before createAnswer, because the answer is derived from the
        // offer's media sections.
        pc.setRemoteDescriptionBlocking(remote)
        val answer = createAnswerBlocking(pc, mediaConstraints)
        pc.setLocalDescriptionBlocking(answer)
        answer.description
    }

    suspend fun handleRemoteAnswer(sdp: String) {
        WebRtcThread.runSuspend {
            // When no connection exists, for example after release has nulled it, the answer is
            // ignored instead of raising an error.
            val pc = peerConnection ?: return@runSuspend
            val remote = SessionDescription(SessionDescription.Type.ANSWER, sdp)
            pc.setRemoteDescriptionBlocking(remote)
        }
    }

    /**
     * Posts the work without waiting. Candidates that arrive after release, or before the
     * connection exists, are dropped because of the released check or the null peerConnection.
     */
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        WebRtcThread.run {
            if (released) return@run
            peerConnection?.addIceCandidate(candidate)
        }
    }

    fun setMicMuted(muted: Boolean) {
        WebRtcThread.run {
            // Disables the track rather than removing it, so no renegotiation is needed. Does
            // nothing until an audio track exists.
            audioTrack?.setEnabled(!muted)
        }
    }

    fun setSpeakerEnabled(enabled: Boolean) {
        // Unlike the other methods, this runs on the calling thread, and it touches only the
        // AudioManager.
        audioManager.isSpeakerphoneOn = enabled
    }

    /**
     * Teardown order: the capturer goes before its texture helper and source, tracks before their
     * sources, and the connection is closed and disposed last. stopCapture errors are swallowed so
     * the teardown continues.
     */
    suspend fun release() {
        WebRtcThread.runSuspend {
            if (released) return@runSuspend
            released = true
            try {
                videoCapturer?.stopCapture()
            } catch (_: Exception) {
            }
            videoCapturer?.dispose()
            videoCapturer = null
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null
            localVideo?.dispose()
            localVideo = null
            videoSource?.dispose()
            videoSource = null
            audioTrack?.dispose()
            audioTrack = null
            audioSource?.dispose()
            audioSource = null
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null
            _localVideoTrack.value = null
            _remoteVideoTrack.value = null
            // Restores the audio settings changed by prepareAudioRoute and setSpeakerEnabled.
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
            connectedNotified = false
        }
    }

    private fun createPeerConnection(factory: PeerConnectionFactory) {
        peerConnection = factory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
                // CONNECTED and COMPLETED both count as connected, once only. FAILED is reported
                // unless the engine is released. DISCONNECTED is reported only after a connection
                // had been made. Each callback is launched in scope rather than run inside this
                // observer.
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    MeshLog.i("WebRTC ICE state: $state")
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            if (!connectedNotified) {
                                connectedNotified = true
                                scope.launch { onConnected() }
                            }
                        }
                        PeerConnection.IceConnectionState.FAILED -> {
                            if (!released) {
                                scope.launch { onFailed("Połączenie WebRTC nie powiodło się") }
                            }
                        }
                        PeerConnection.IceConnectionState.DISCONNECTED -> {
                            if (connectedNotified && !released) {
                                scope.launch { onFailed("Utracono połączenie WebRTC") }
                            }
                        }
                        else -> {}
                    }
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
                override fun onIceCandidate(candidate: IceCandidate?) {
                    // Null candidates are skipped. Each non-null candidate is forwarded at once on
                    // the observer's thread, without scope.launch.
                    candidate ?: return
                    onLocalIceCandidate(candidate)
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onDataChannel(channel: DataChannel?) {}
                override fun onRenegotiationNeeded() {}

                @Deprecated("Deprecated in Java")
                override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                    val track = receiver?.track() ?: return
                    if (track is VideoTrack) {
                        _remoteVideoTrack.value = track
                    }
                }

                override fun onTrack(transceiver: RtpTransceiver?) {
                    val track = transceiver?.receiver?.track() ?: return
                    if (track is VideoTrack) {
                        _remoteVideoTrack.value = track
                    }
                }
            }
        )
    }

    /**
     * Audio is always added first. If any video step fails, the method returns early and the call
     * stays audio-only with its audio track already attached.
     */
    private fun addLocalTracks(factory: PeerConnectionFactory) {
        val pc = peerConnection ?: return
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource).apply {
            setEnabled(true)
        }
        pc.addTrack(audioTrack, listOf(STREAM_IDS))

        if (withVideo) {
            val capturer = createCameraCapturer() ?: run {
                MeshLog.w("No camera capturer — audio-only WebRTC")
                return
            }
            videoCapturer = capturer
            // The helper is tied to the shared EGL context taken from eglBase.
            surfaceTextureHelper = SurfaceTextureHelper.create(
                "BeldaLorCapture",
                eglBase.eglBaseContext
            )
            videoSource = factory.createVideoSource(capturer.isScreencast)
            // The capturer sends frames into videoSource through its observer, and initialize must
            // come before startCapture.
            capturer.initialize(surfaceTextureHelper, context, videoSource!!.capturerObserver)
            try {
                // Requests 640 by 480 at 24 frames per second. On failure, everything created for
                // video is disposed and nulled, so release finds nothing stale and the local video
                // flow stays null.
                capturer.startCapture(640, 480, 24)
            } catch (e: Exception) {
                MeshLog.e("Camera startCapture failed — audio-only", e)
                videoCapturer?.dispose()
                videoCapturer = null
                surfaceTextureHelper?.dispose()
                surfaceTextureHelper = null
                videoSource?.dispose()
                videoSource = null
                return
            }
            localVideo = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource).apply {
                setEnabled(true)
            }
            pc.addTrack(localVideo, listOf(STREAM_IDS))
            _localVideoTrack.value = localVideo
        }
    }

    /**
     * Prefers the first front-facing camera and falls back to the first device of any kind. With
     * names [back0, front0] it picks front0, with [back0] it picks back0, and with no devices it
     * returns null.
     */
    private fun createCameraCapturer(): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        val front = names.firstOrNull { enumerator.isFrontFacing(it) }
        val back = names.firstOrNull()
        val name = front ?: back ?: return null
        return enumerator.createCapturer(name, null)
    }

    // The blocking SDP helpers wait on the WebRTC thread until the callback fires or the timeout elapses.
    private fun createOfferBlocking(
        pc: PeerConnection,
        constraints: MediaConstraints
    ): SessionDescription {
        // Either create callback counts the latch down. After a timeout neither variable is set,
        // so the error reads "createOffer: timeout".
        val latch = CountDownLatch(1)
        var result: SessionDescription? = null
        var failure: String? = null
        pc.createOffer(
            object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {
                    result = desc
                    latch.countDown()
                }

                override fun onSetSuccess() {}
                override fun onCreateFailure(error: String?) {
                    failure = error
                    latch.countDown()
                }

                override fun onSetFailure(error: String?) {}
            },
            constraints
        )
        latch.await(SDP_TIMEOUT_SEC, TimeUnit.SECONDS)
        return result ?: error("createOffer: ${failure ?: "timeout"}")
    }

    private fun createAnswerBlocking(
        pc: PeerConnection,
        constraints: MediaConstraints
    ): SessionDescription {
        // Same pattern as the offer helper. A reported failure yields "createAnswer: " followed by
        // the library's error text.
        val latch = CountDownLatch(1)
        var result: SessionDescription? = null
        var failure: String? = null
        pc.createAnswer(
            object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {
                    result = desc
                    latch.countDown()
                }

                override fun onSetSuccess() {}
                override fun onCreateFailure(error: String?) {
                    failure = error
                    latch.countDown()
                }

                override fun onSetFailure(error: String?) {}
            },
            constraints
        )
        latch.await(SDP_TIMEOUT_SEC, TimeUnit.SECONDS)
        return result ?: error("createAnswer: ${failure ?: "timeout"}")
    }

    /**
     * Waits for set success or failure, and throws only when onSetFailure has supplied an error.
     */
    private fun PeerConnection.setLocalDescriptionBlocking(desc: SessionDescription) {
        val latch = CountDownLatch(1)
        var failure: String? = null
        setLocalDescription(
            object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() {
                    latch.countDown()
                }

                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    failure = error
                    latch.countDown()
                }
            },
            desc
        )
        latch.await(SDP_TIMEOUT_SEC, TimeUnit.SECONDS)
        failure?.let { error("setLocalDescription: $it") }
    }

    /**
     * Same wait as the local variant, applied to the remote description that handleRemoteOffer and
     * handleRemoteAnswer pass in.
     */
    private fun PeerConnection.setRemoteDescriptionBlocking(desc: SessionDescription) {
        val latch = CountDownLatch(1)
        var failure: String? = null
        setRemoteDescription(
            object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() {
                    latch.countDown()
                }

                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) {
                    failure = error
                    latch.countDown()
                }
            },
            desc
        )
        latch.await(SDP_TIMEOUT_SEC, TimeUnit.SECONDS)
        failure?.let { error("setRemoteDescription: $it") }
    }

    companion object {
        /**
         * Bounds each of the four blocking SDP waits. The ids below label the local tracks, and
         * both tracks share one stream id.
         */
        private const val SDP_TIMEOUT_SEC = 30L
        private const val AUDIO_TRACK_ID = "beldalor_audio"
        private const val VIDEO_TRACK_ID = "beldalor_video"
        private const val STREAM_IDS = "beldalor_stream"
    }
}
