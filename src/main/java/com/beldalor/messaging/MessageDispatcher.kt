package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.network.IncomingPacketEnvelope
import com.beldalor.util.MeshLog
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MessageDispatcher(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope,
) {

    private val maxRetries = 10
    private val retryDelayMs = 15_000L
    private val outboxMutex = Mutex()

    private val fileChunkAssembler = FileChunkAssembler(app.cacheDir, app.transferProgressTracker)

    fun start() {
        scope.launch {
            // Packets are handled one at a time, so a slow handler delays later packets.
            app.transport.incomingPackets.collect { incoming ->
                when (incoming.packet.type) {
                    PacketType.MESSAGE -> handleMessage(incoming)
                    PacketType.HANDSHAKE -> handleHandshakePacket(incoming)
                    PacketType.SYNC_REQUEST -> handleSyncRequest(incoming)
                    PacketType.SYNC_RESPONSE -> handleSyncResponse(incoming)
                    PacketType.DELIVERY_RECEIPT -> handleDeliveryReceipt(incoming)
                    PacketType.FILE_TRANSFER -> handleFileTransfer(incoming)
                    PacketType.FILE_CHUNK -> handleFileChunk(incoming)
                    PacketType.PRESENCE_HEARTBEAT -> handlePresenceHeartbeat(incoming)
                }
            }
        }
    }

    private suspend fun resolveContactId(envelope: IncomingPacketEnvelope): Long? {
        val socket = envelope.replySocket
        val contactId = app.transport.contactIdForSocket(socket)
        val contact = if (contactId != null) {
            app.contactRepository.getById(contactId)
        } else {
            app.resolveIncomingPeerContact(socket)
        }
        if (contact == null) {
            MeshLog.w("Incoming packet dropped — cannot resolve peer for socket")
            return null
        }
        // These app-wide fields are overwritten for every resolved packet, so they track the most
        // recent peer.
        app.connectedContactId = contact.id
        app.cryptoContact = contact
        app.ensureSessionCrypto(contact)
        // Bind only when the socket has no contact yet, e.g. when the peer was resolved through
        // resolveIncomingPeerContact.
        if (app.transport.contactIdForSocket(socket) == null) {
            app.transport.bindContact(contact.id, socket)
        }
        return contact.id
    }

    private fun isTorLoopbackSocket(socket: Socket): Boolean {
        // Falls back to hostString when the address is unresolved.
        val host = (socket.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress
            ?: (socket.remoteSocketAddress as? InetSocketAddress)?.hostString
            ?: return false
        // IPv6 loopback can appear in compressed or full form.
        return host == "127.0.0.1" || host == "::1" || host == "0:0:0:0:0:0:0:1"
    }

    private fun isPlausibleChatText(text: String): Boolean {
        // Length counts UTF-16 code units, not characters. Rejecting empty text also keeps the
        // ratio below from dividing by zero.
        if (text.isEmpty() || text.length > 32768) return false
        var controlOrReplacement = 0
        for (c in text) {
            when {
                c == '\uFFFD' -> controlOrReplacement++
                c.code < 0x20 && c != '\n' && c != '\r' && c != '\t' -> controlOrReplacement++
                c.code in 0xD800..0xDFFF -> controlOrReplacement++
            }
        }
        // Accept only if fewer than 5% of the characters look like garbage
        return controlOrReplacement / text.length.toFloat() < 0.05f
    }
}
