/*
 * Carries one call's audio as UDP datagrams, each framed with a magic tag, call id, 16-bit
 * sequence number and codec byte. start binds the local port and runs a receive loop on the IO
 * dispatcher that decodes each datagram, drops frames for other calls or that fail decryption, and
 * sends audio to onFrame and hangups to onRemoteHangup. sendOpusFrame uses the same socket and the
 * crypto given to start, and stop cancels the loop, closes the socket and clears sequence and
 * crypto. CALL_END frames go out unencrypted from a short-lived socket.
 */
package com.beldalor.call

import com.beldalor.crypto.SessionCrypto
import com.beldalor.util.MeshLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Opus voice frames over UDP.
 * Wire format: "MPVC" magic, uint16 callIdLen, callId, uint16 seq, uint8 codec, payload
 * (encrypted when the session crypto is enabled; empty for CALL_END).
 */
class VoiceUdpTransport(
    private val localPort: Int,
    private val scope: CoroutineScope,
) {
    companion object {
        const val CODEC_PCM = 0
        const val CODEC_OPUS = 1
        const val CODEC_CALL_END = 2

        private val MAGIC = "MPVC".toByteArray(Charsets.US_ASCII)

        /**
         * The voice port sits one above the signalling TCP port, clamped to 1024..65535: 8080
         * gives 8081, 65535 stays 65535 and 80 becomes 1024.
         */
        fun voicePortForTcp(tcpPort: Int): Int = (tcpPort + 1).coerceIn(1024, 65535)

        /** Sends an unencrypted CALL_END frame [repeats] times from [localPort]. */
        fun sendCallEndBurst(
            callId: String,
            targetHost: String,
            targetPort: Int,
            localPort: Int,
            repeats: Int = 3,
        ) {
            var sock: DatagramSocket? = null
            try {
                sock = DatagramSocket(null)
                sock.reuseAddress = true
                sock.bind(InetSocketAddress(localPort))
                val packet = encodeFrame(
                    callId = callId,
                    seq = 0,
                    codec = CODEC_CALL_END,
                    audio = byteArrayOf(),
                    crypto = null,
                )
                val addr = InetAddress.getByName(targetHost)
                // Several copies go out because UDP gives no delivery guarantee; the receiver
                // calls onRemoteHangup for each CALL_END it gets.
                repeat(repeats) {
                    sock.send(DatagramPacket(packet, packet.size, addr, targetPort))
                }
                MeshLog.i("Voice UDP: CALL_END burst -> $targetHost:$targetPort x$repeats")
            } catch (e: Exception) {
                MeshLog.e("Voice UDP CALL_END send failed", e)
            } finally {
                try {
                    sock?.close()
                } catch (_: Exception) {
                }
            }
        }

        private fun encodeFrame(
            callId: String,
            seq: Int,
            codec: Int,
            audio: ByteArray,
            crypto: SessionCrypto?,
        ): ByteArray {
            val idBytes = callId.toByteArray(Charsets.US_ASCII)
            val payload = when {
                // CALL_END carries no payload and is not encrypted, even when crypto is given.
                codec == CODEC_CALL_END -> ByteArray(0)
                crypto != null && crypto.isEnabled -> crypto.encryptVoiceFrame(callId, seq, audio)
                else -> audio
            }
            // Frame size is 4 magic + 2 id length + id + 2 seq + 1 codec + payload, so call id
            // "ab" with a 3-byte payload gives 14 bytes.
            val out = ByteArray(MAGIC.size + 2 + idBytes.size + 2 + 1 + payload.size)
            var o = 0
            System.arraycopy(MAGIC, 0, out, o, MAGIC.size); o += MAGIC.size
            ByteBuffer.wrap(out, o, 2).putShort(idBytes.size.toShort()); o += 2
            System.arraycopy(idBytes, 0, out, o, idBytes.size); o += idBytes.size
            ByteBuffer.wrap(out, o, 2).putShort(seq.toShort()); o += 2
            out[o++] = codec.toByte()
            System.arraycopy(payload, 0, out, o, payload.size)
            return out
        }

        private fun decodeFrame(
            data: ByteArray,
            length: Int,
            expectedCallId: String,
            crypto: SessionCrypto?,
        ): DecodedFrame? {
            // Magic, id length, seq and at least one more byte are needed, which is 9 bytes with
            // an empty call id.
            if (length < MAGIC.size + 5) return null
            for (k in MAGIC.indices) if (data[k] != MAGIC[k]) return null
            var o = MAGIC.size
            // The length is read unsigned, so 0xFFFF means 65535, and the next check rejects an id
            // that would run past the datagram.
            val idLen = ByteBuffer.wrap(data, o, 2).short.toInt() and 0xFFFF
            o += 2
            if (o + idLen + 2 > length) return null
            val callId = String(data, o, idLen, Charsets.UTF_8)
            o += idLen
            if (callId != expectedCallId) return null
            val seq = ByteBuffer.wrap(data, o, 2).short.toInt() and 0xFFFF
            o += 2
            if (o >= length) return null
            // Legacy v1 frames have a payload immediately after seq with no codec byte.
            val codec = if (data[o].toInt() in 0..2) {
                data[o++].toInt()
            } else {
                CODEC_PCM
            }
            if (codec == CODEC_CALL_END) {
                return DecodedHangup
            }
            if (o >= length) return null
            val wire = data.copyOfRange(o, length)
            val audio = if (crypto != null && crypto.isEnabled) {
                // A frame that fails decryption yields null and is dropped like a foreign one; the
                // callId and seq from the header go to the decryptor with the payload.
                crypto.decryptVoiceFrame(callId, seq, wire) ?: return null
            } else {
                wire
            }
            return DecodedAudio(seq and 0xFFFF, audio)
        }
    }

    private sealed interface DecodedFrame
    private data class DecodedAudio(val seq: Int, val audio: ByteArray) : DecodedFrame
    private data object DecodedHangup : DecodedFrame

    private var socket: DatagramSocket? = null
    private var receiveJob: Job? = null
    /**
     * Next outgoing sequence number, wrapping from 65535 to 0 and reset to 0 by stop.
     */
    private var sequence: Int = 0

    private var sessionCrypto: SessionCrypto? = null

    fun start(
        expectedCallId: String,
        crypto: SessionCrypto?,
        onFrame: (seq: Int, audio: ByteArray) -> Unit,
        onRemoteHangup: () -> Unit = {},
    ) {
        // Tears down any previous session first, so calling start again does not leave an earlier
        // loop or socket running.
        stop()
        sessionCrypto = crypto
        val sock = DatagramSocket(null).apply {
            try {
                reuseAddress = true
                bind(InetSocketAddress(this@VoiceUdpTransport.localPort))
            } catch (e: Exception) {
                close()
                throw e
            }
        }
        socket = sock
        receiveJob = scope.launch(Dispatchers.IO) {
            // Datagrams longer than 2048 bytes are truncated by receive, and packet.length then
            // covers only the copied part.
            val buf = ByteArray(2048)
            // stop closes the socket, which makes the blocked receive throw; the closed check then
            // ends the loop and keeps that exception out of the log.
            while (isActive && !sock.isClosed) {
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    sock.receive(packet)
                    // Callbacks run on this loop's IO thread, and sessionCrypto is read per
                    // packet, so it is null once stop has run.
                    when (val decoded = decodeFrame(packet.data, packet.length, expectedCallId, sessionCrypto)) {
                        null -> Unit
                        is DecodedHangup -> {
                            MeshLog.i("Voice UDP: remote hangup for $expectedCallId")
                            onRemoteHangup()
                        }
                        is DecodedAudio -> onFrame(decoded.seq, decoded.audio)
                    }
                } catch (e: Exception) {
                    if (!sock.isClosed) MeshLog.e("Voice UDP receive error", e)
                }
            }
        }
        MeshLog.i("Voice UDP listening on $localPort (Opus)")
    }

    fun sendOpusFrame(callId: String, opus: ByteArray, targetHost: String, targetPort: Int) {
        // Before start or after stop the frame is dropped silently.
        val sock = socket ?: return
        try {
            // Each frame takes the current number and advances it, so 65535 is followed by 0.
            val seq = sequence and 0xFFFF
            sequence = (sequence + 1) and 0xFFFF
            val packet = encodeFrame(callId, seq, CODEC_OPUS, opus, sessionCrypto)
            sock.send(
                DatagramPacket(packet, packet.size, InetAddress.getByName(targetHost), targetPort),
            )
        } catch (e: Exception) {
            MeshLog.e("Voice UDP send error", e)
        }
    }

    fun sendCallEnd(callId: String, targetHost: String, targetPort: Int) {
        // Sends through a separate socket bound to the same local port, not the listening one, and
        // without encryption.
        sendCallEndBurst(callId, targetHost, targetPort, localPort)
    }

    fun stop() {
        receiveJob?.cancel()
        receiveJob = null
        sequence = 0
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        sessionCrypto = null
    }
}
