/*
 * Stand-in for org.webrtc.PeerConnection and the types around it (the WebRTC Android library,
 * io.github.webrtc-sdk:android). The real engine loads a native library that cannot run in this JVM
 * and moves media between devices and renderers. This one keeps only the members the app calls and
 * runs the signalling: offers and answers carry SDP text built from the tracks added (one m-section
 * each), setting the local description gathers one host candidate on 127.0.0.1 (a UDP socket on this
 * machine), and once both descriptions and a remote candidate are set, a connectivity check over that
 * socket reaches the peer and both sides report CONNECTED. No media flows.
 */
package org.webrtc

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.concurrent.thread

class PeerConnection internal constructor(private val observer: Observer) {
    private val lock = Any()
    private val sessionId = System.nanoTime()
    private val iceUfrag = UUID.randomUUID().toString().take(8)
    private val localTracks = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private val remoteCandidates = mutableListOf<InetSocketAddress>()
    private var localDescription: SessionDescription? = null
    private var remoteIceUfrag: String? = null
    private var socket: DatagramSocket? = null
    private var connected = false

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>) {
        synchronized(lock) { localTracks += checkNotNull(track) to streamIds }
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, localSdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (synchronized(lock) { remoteIceUfrag } == null) {
            observer.onCreateFailure("createAnswer without a remote offer")
        } else {
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, localSdp()))
        }
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        val gathered = synchronized(lock) {
            localDescription = desc
            if (socket != null) {
                null
            } else {
                DatagramSocket(0, InetAddress.getLoopbackAddress()).also { sock ->
                    socket = sock
                    thread(isDaemon = true, name = "webrtc-ice-${sock.localPort}") { answerChecks(sock) }
                }
            }
        }
        observer.onSetSuccess()
        if (gathered != null) {
            this.observer.onIceCandidate(
                IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${gathered.localPort} typ host"),
            )
        }
        checkConnectivity()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        val lines = desc.description.lines().map { it.trim() }
        val ufrag = lines.firstOrNull { it.startsWith("a=ice-ufrag:") }?.substringAfter(':')
        if (ufrag == null) {
            observer.onSetFailure("SDP without ICE credentials")
            return
        }
        synchronized(lock) { remoteIceUfrag = ufrag }
        // Each remote m-section with a track id becomes a receiver, announced as the engine does.
        var kind = ""
        for (line in lines) {
            if (line.startsWith("m=")) kind = line.substring(2).substringBefore(' ')
            if (!line.startsWith("a=msid:")) continue
            val id = line.substringAfter(' ')
            val track = if (kind == "video") VideoTrack(id) else AudioTrack(id)
            this.observer.onTrack(RtpTransceiver(RtpReceiver(track)))
        }
        observer.onSetSuccess()
        checkConnectivity()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        // candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type>
        val fields = candidate.sdp.split(' ')
        val port = fields.getOrNull(5)?.toIntOrNull() ?: return false
        val address = InetSocketAddress(fields[4], port)
        synchronized(lock) { remoteCandidates += address }
        checkConnectivity()
        return true
    }

    fun close() {
        synchronized(lock) {
            socket?.close()
            socket = null
        }
    }

    fun dispose() {
        close()
    }

    private fun localSdp(): String = synchronized(lock) {
        val lines = mutableListOf("v=0", "o=- $sessionId 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=ice-ufrag:$iceUfrag")
        localTracks.forEachIndexed { mid, (track, streamIds) ->
            val (kind, payload, codec) =
                if (track is VideoTrack) Triple("video", 96, "VP8/90000") else Triple("audio", 111, "opus/48000/2")
            lines += "m=$kind 9 UDP/TLS/RTP/SAVPF $payload"
            lines += "a=mid:$mid"
            streamIds.forEach { lines += "a=msid:$it ${track.id}" }
            lines += "a=sendrecv"
            lines += "a=rtpmap:$payload $codec"
        }
        lines.joinToString("\r\n", postfix = "\r\n")
    }

    /** Sends a binding request (ICE username "remote:local") to every remote candidate. */
    private fun checkConnectivity() {
        val (sock, targets, remoteUfrag) = synchronized(lock) {
            val sock = socket ?: return
            val remoteUfrag = remoteIceUfrag ?: return
            if (connected || localDescription == null || remoteCandidates.isEmpty()) return
            Triple(sock, remoteCandidates.toList(), remoteUfrag)
        }
        val request = "BINDING $remoteUfrag:$iceUfrag".toByteArray()
        for (target in targets) {
            try {
                sock.send(DatagramPacket(request, request.size, target))
            } catch (_: IOException) {
                // Closed meanwhile, or the candidate is gone: the check fails like a lost packet.
            }
        }
    }

    /** Answers checks from the peer named in the remote description, and takes its answers. */
    private fun answerChecks(sock: DatagramSocket) {
        val buf = ByteArray(512)
        while (true) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                sock.receive(packet)
            } catch (_: IOException) {
                return
            }
            val parts = String(packet.data, 0, packet.length).split(' ', limit = 2)
            if (parts.size != 2) continue
            val (kind, username) = parts
            val reached = synchronized(lock) {
                val remoteUfrag = remoteIceUfrag
                when {
                    remoteUfrag == null || localDescription == null -> false
                    kind == "BINDING" && username == "$iceUfrag:$remoteUfrag" -> {
                        val response = "BOUND $username".toByteArray()
                        runCatching { sock.send(DatagramPacket(response, response.size, packet.socketAddress)) }
                        true
                    }
                    else -> kind == "BOUND" && username == "$remoteUfrag:$iceUfrag"
                }
            }
            if (reached) reportConnected()
        }
    }

    private fun reportConnected() {
        val first = synchronized(lock) { !connected.also { connected = true } }
        if (first) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onTrack(transceiver: RtpTransceiver?)
    }

    /** The ICE servers are kept but never asked: candidates are this machine's own. */
    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer(): IceServer = IceServer(urls)
        }

        companion object {
            fun builder(url: String): Builder = Builder(listOf(url))
        }
    }

    enum class SdpSemantics { UNIFIED_PLAN }

    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    enum class IceConnectionState { CONNECTED, COMPLETED, FAILED, DISCONNECTED }

    /** Named in the observer; this stand-in does not report it. */
    enum class SignalingState

    /** Named in the observer; this stand-in does not report it. */
    enum class IceGatheringState
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)

/** Named in the observer; this stand-in has no streams. */
class MediaStream private constructor()

/** Named in the observer; this stand-in has no data channels. */
class DataChannel private constructor()
