/*
 * Opens or reuses a peer connection on the shared LanTransport, either directly or through a SOCKS
 * proxy, which counts as Tor. An existing session is kept, in this order, for an active call, an
 * active transfer, a matching established connection, and for Tor a matching inbound socket; each
 * reuse signals readiness and returns true. Otherwise a new socket is connected, checked by a
 * handshake against the expected fingerprint, bound as the active peer socket and served by a
 * client loop.
 */
package com.beldalor.network

import com.beldalor.util.MeshLog
import com.beldalor.util.PeerAddress
import com.beldalor.util.peerHostsMatch
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.launch

internal class ConnectAttempt(
    private val viaSocks: SocksProxy?,
    private val transport: LanTransport,
    private val peer: PeerAddress,
    private val expectedPeerFingerprint: String?,
) {
    suspend fun run(): Boolean {
        val viaTor = viaSocks != null
        // The call and transfer checks only need the active socket to be open; they ignore which
        // peer or mode was asked for.
        if (transport.isCallLocked() && transport.activePeerSocketOpen()) {
            MeshLog.i("Voice call active — reusing bound Tor session")
            transport.notifyConnectionReady()
            return true
        }
        if (transport.transferProgressTracker?.hasActiveTransfer() == true &&
            transport.activePeerSocketOpen()
        ) {
            MeshLog.i("Transfer aktywny — zachowuję bieżące połączenie do ${peer.host}:${peer.port}")
            transport.notifyConnectionReady()
            return true
        }
        if (transport.isConnectedTo(peer) && transport.connectedViaTor == viaTor &&
            transport.activePeerSocket()?.isClosed == false
        ) {
            MeshLog.i("Already connected to ${peer.host}:${peer.port}")
            transport.notifyConnectionReady()
            return true
        }

        // Tor: nie otwieraj drugiego wychodzącego połączenia SOCKS, gdy pasujące połączenie przychodzące jest otwarte
        if (viaTor) {
            val incoming = transport.incomingSocket
            if (incoming != null && !incoming.isClosed &&
                peerHostsMatch(transport.connectedPeerHost, transport.connectedPeerHost, peer.host)
            ) {
                transport.bindPeerSocket(incoming, true)
                transport.connectedPeerHost = peer.host
                MeshLog.i("Reusing inbound Tor tunnel to ${peer.host}:${peer.port}")
                transport.notifyConnectionReady()
                return true
            }
        }

        // Reached only when no reuse check matched; the outgoing socket is closed before a new one
        // is dialled.
        transport.closeOutgoingSocketOnly()
        try {
            // Timeout in milliseconds: 60000 through the proxy, 10000 for a direct connect.
            val timeout = if (viaSocks != null) 60000 else 10000
            val s = if (viaSocks != null) {
                Socks5Connector.connect(viaSocks, peer.host, peer.port, timeout)
            } else {
                Socket().also { transport.bindSocket(it); it.connect(InetSocketAddress(peer.host, peer.port), timeout) }
            }
            val handshakeOk = try {
                transport.performPeerHandshake(s, expectedPeerFingerprint)
            } catch (e: Exception) {
                // A throwing handshake closes the socket before the exception reaches the outer
                // catch, which then reports failure.
                runCatching { s.close() }
                throw e
            }
            if (!handshakeOk) {
                s.close()
                MeshLog.w("Peer handshake failed for ${peer.host}:${peer.port} — odrzucono (zły peer?)")
                return false
            }
            transport.bindPeerSocket(s, viaTor)
            transport.connectedPeerHost = peer.host
            MeshLog.i("Connected to ${peer.host}:${peer.port}${if (viaTor) " via Tor" else ""}")
            transport.notifyConnectionReady()
            // The client loop runs in the transport scope, so run returns true without waiting for
            // it.
            transport.scope.launch { transport.handleClient(s, false) }
            return true
        } catch (e: Exception) {
            // After any connect failure the Tor flag is recomputed: it is true only if an inbound
            // socket exists and its peer host is loopback.
            transport.updateConnectedState()
            transport.connectedViaTor =
                transport.incomingSocket != null &&
                    transport.isLoopback(transport.peerHostFrom(transport.incomingSocket))
            MeshLog.e("Connect failed ${peer.host}:${peer.port}", e)
            return false
        }
    }
}
