package com.beldalor.network

import com.beldalor.crypto.KeyFingerprint
import com.beldalor.util.MeshLog
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks that a LAN address belongs to a contact: the peer's port must answer our HELLO with the
 * contact's fingerprint. The probe sends an empty fingerprint of its own, so the peer replies but
 * does not keep the connection as a session.
 */
object PeerLanProbe {
    private const val TIMEOUT_MS = 6_000

    suspend fun verify(ip: String, port: Int, expectedFp: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(ip, port), TIMEOUT_MS)
                exchangeHello(s, "", expectedFp, TIMEOUT_MS)
            }
        } catch (e: Exception) {
            MeshLog.i("LAN probe $ip:$port failed: ${e.message}")
            false
        }
    }

    /**
     * Outbound half of the handshake, shared with LanTransport: our HELLO out in clear, the
     * peer's HELLO back. A blank [expectedFp] accepts any peer.
     */
    internal fun exchangeHello(s: Socket, localFp: String, expectedFp: String?, timeoutMs: Int): Boolean {
        s.soTimeout = timeoutMs
        PacketCodec.writePacket(s.getOutputStream(), PacketCodec.encodeHello(localFp))
        val hello = PacketCodec.readPacket(s.getInputStream())?.let { PacketCodec.decode(it) }
        s.soTimeout = 0
        if (hello !is IncomingPacket.Hello) return false
        if (!expectedFp.isNullOrBlank() && !KeyFingerprint.matches(expectedFp, hello.fingerprint)) {
            MeshLog.w("Peer fingerprint ${hello.fingerprint} does not match $expectedFp")
            return false
        }
        return true
    }
}
