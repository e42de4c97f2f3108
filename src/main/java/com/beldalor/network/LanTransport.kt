/*
 * Keeps four socket slots (active, outgoing, incoming and a pinned call socket) that
 * bindPeerSocket, disconnect and dropSocket update together, while isConnected tracks only whether
 * the active one is open. Inbound sockets arrive through the accept loop in startServer and pass
 * acceptInbound. Outbound ones come through connect, which hands this transport to ConnectAttempt.
 * Every write goes through writeTo, which encrypts when sessionCrypto is enabled and serializes
 * frames with a Mutex per socket. Large payloads go through sendChunks, which waits for one
 * CHUNK_ACK per chunk and records its place in ChunkSendResume so that a later call continues from
 * there.
 */
package com.beldalor.network

import com.beldalor.crypto.SessionCrypto
import com.beldalor.messaging.ChunkAckWaiter
import com.beldalor.messaging.ChunkSendResume
import com.beldalor.messaging.TransferProgressTracker
import com.beldalor.util.FileHashUtil
import com.beldalor.util.MeshLog
import com.beldalor.util.PeerAddress
import com.beldalor.util.isLoopbackPeerHost
import com.beldalor.util.peerHostsMatch
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The app's TCP link to its peers: a server on [port] (LAN peers and the Tor hidden service's
 * forwards on 127.0.0.1), outbound dials through [ConnectAttempt], the HELLO fingerprint
 * handshake, PacketCodec framing with the session's [SessionCrypto], and one active session that
 * the send members write to. Every socket has its own read loop, and each packet is published on
 * [incomingPackets] together with the socket it came on, so replies go back the same way.
 */
class LanTransport(
    private val port: Int,
    private val bindSocketHook: (Socket) -> Unit,
) {
    /**
     * Optional: while it is null, sendChunks reports no progress.
     */
    var transferProgressTracker: TransferProgressTracker? = null
    /**
     * While this is null, sendChunks treats each chunk as acked as soon as its write succeeds.
     */
    var chunkAckWaiter: ChunkAckWaiter? = null
    /** Contact id used for progress when the socket itself is not bound to one. */
    var resolveContactId: () -> Long? = { null }
    /**
     * notifyConnectionReady launches this on scope, so a slow callback does not hold up the
     * handshake path that called it.
     */
    var onConnectionReady: suspend () -> Unit = {}
    /**
     * While this returns true, bindPeerSocket will not replace a pinned, open call socket, and
     * closeOutgoingSocketOnly leaves that socket open.
     */
    var callLocked: () -> Boolean = { false }
    /**
     * Read once per packet. handleClient decrypts whenever it is non-null, but writeTo encrypts
     * only when isEnabled is true.
     */
    @Volatile
    var sessionCrypto: SessionCrypto? = null

    /**
     * Called for each HELLO this side sends. A null result sends an empty fingerprint.
     */
    private var localFingerprint: () -> String? = { null }
    /**
     * The default accept check; setOnLanPeerVerified replaces it.
     */
    private var onLanPeerVerified: suspend (String, Socket) -> Boolean = LanPeerVerifiedCheck()::invoke

    /**
     * SupervisorJob keeps a failing client coroutine from cancelling the accept loop or other
     * clients. stop cancels only the children, so the scope can still run a later startServer.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Null while stopped. A closed but non-null socket also counts as not running in
     * isServerRunning.
     */
    private var serverSocket: ServerSocket? = null

    /**
     * Mirrors activePeerSocketOpen and is refreshed by updateConnectedState after each change to
     * the active socket or a failed write.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // Emit suspends rather than drops, so a slow collector holds back the read loop instead of
    // losing packets; the buffer absorbs short bursts.
    private val _incomingPackets = MutableSharedFlow<IncomingPacketEnvelope>(extraBufferCapacity = 64)
    val incomingPackets: SharedFlow<IncomingPacketEnvelope> = _incomingPackets.asSharedFlow()

    /** Contact of the active session, or null while the session is unbound. */
    @Volatile
    var boundContactId: Long? = null
        /**
         * Changed by bindContact and bindPeerSocket, and cleared whenever the active socket is
         * dropped or disconnected.
         */
        private set
    @Volatile
    var connectedViaTor = false
    /**
     * Within this class, only acceptInbound sets it and only disconnect clears it.
     */
    @Volatile
    var connectedPeerHost: String? = null

    /** The last inbound socket that passed the handshake. */
    @Volatile
    internal var incomingSocket: Socket? = null
    /**
     * The session socket that sendRaw and the default sendAck write to. It is whichever verified
     * socket was bound last, inbound or outbound.
     */
    @Volatile
    private var activeSocket: Socket? = null
    /**
     * Set by bindPeerSocket for any socket that is not the current incomingSocket.
     */
    @Volatile
    private var outgoingSocket: Socket? = null
    /**
     * Cleared by disconnect or when this socket is dropped. It is never closed on its own account.
     */
    @Volatile
    private var pinnedCallSocket: Socket? = null

    /**
     * Every socket with a running handleClient, so stop can close them all, including sockets that
     * no slot points to any more.
     */
    private val openSockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Maps each socket to its contact. An entry lasts until dropSocket removes it.
     */
    private val socketContacts = ConcurrentHashMap<Socket, Long>()
    /**
     * One Mutex per socket, created on first write, so concurrent senders never interleave frames
     * on one stream.
     */
    private val writeLocks = ConcurrentHashMap<Socket, Mutex>()

    fun setLocalFingerprint(provider: () -> String?) {
        localFingerprint = provider
    }

    /** [callback] returns false to refuse the inbound peer; the socket is then closed. */
    fun setOnLanPeerVerified(callback: suspend (theirFp: String, socket: Socket) -> Boolean) {
        onLanPeerVerified = callback
    }

    /**
     * Does nothing if the server is already listening. A bind failure is only logged and leaves
     * the server stopped, so a later call can try again.
     */
    fun startServer() {
        if (isServerRunning()) return
        val server = try {
            ServerSocket().apply {
                // Set before bind so a restart can reuse the port while earlier connections linger
                // in TIME_WAIT.
                reuseAddress = true
                bind(InetSocketAddress(port))
            }
        } catch (e: IOException) {
            MeshLog.e("TCP server: bind failed on $port", e)
            return
        }
        serverSocket = server
        scope.launch {
            // Once stop closes the server, accept throws and the loop ends.
            while (isActive && !server.isClosed) {
                val s = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                // Each client runs in its own child coroutine, so a slow handshake does not block
                // later accepts.
                launch { handleClient(s, true) }
            }
        }
        MeshLog.i("TCP server listening on $port")
    }

    fun isServerRunning(): Boolean = serverSocket?.isClosed == false

    /**
     * Closing every tracked socket makes blocked reads throw, so each read loop ends through its
     * finally block and dropSocket.
     */
    fun stop() {
        runCatching { serverSocket?.close() }
        serverSocket = null
        openSockets.forEach { runCatching { it.close() } }
        disconnect()
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Closes only the three slot sockets; other open sockets keep their read loops. The pinned
     * call socket is forgotten here and is closed only if it is also in one of the slots.
     */
    fun disconnect() {
        listOfNotNull(activeSocket, outgoingSocket, incomingSocket).forEach { runCatching { it.close() } }
        activeSocket = null
        outgoingSocket = null
        incomingSocket = null
        pinnedCallSocket = null
        boundContactId = null
        connectedPeerHost = null
        connectedViaTor = false
        updateConnectedState()
    }

    suspend fun connect(peer: PeerAddress, socks: SocksProxy?, expectedPeerFingerprint: String?): Boolean =
        withContext(Dispatchers.IO) { ConnectAttempt(socks, this@LanTransport, peer, expectedPeerFingerprint).run() }

    fun activePeerSocketOpen(): Boolean = activeSocket?.let { it.isConnected && !it.isClosed } == true

    internal fun activePeerSocket(): Socket? = activeSocket

    internal fun isConnectedTo(peer: PeerAddress): Boolean =
        peerHostsMatch(connectedPeerHost, peerHostFrom(activeSocket), peer.host)

    internal fun isCallLocked(): Boolean = callLocked()

    /** A null [socket] means the active session. */
    fun contactIdForSocket(socket: Socket?): Long? = (socket ?: activeSocket)?.let { socketContacts[it] }

    /**
     * With no socket given and no active session, nothing is recorded. boundContactId changes only
     * when the socket is the active one.
     */
    fun bindContact(contactId: Long, socket: Socket? = null) {
        val s = socket ?: activeSocket
        s?.let { socketContacts[it] = contactId }
        if (s === activeSocket) boundContactId = contactId
    }

    /** Keeps the call's session active: another dial or inbound peer does not replace it. */
    fun pinActiveCallSession(contactId: Long) {
        // Does nothing when there is no active socket.
        val s = activeSocket ?: return
        pinnedCallSocket = s
        bindContact(contactId, s)
    }

    internal fun notifyConnectionReady() {
        updateConnectedState()
        scope.launch { onConnectionReady() }
    }

    /**
     * Returns false only when another socket is pinned, still open and callLocked returns true.
     * Otherwise the socket becomes active, and boundContactId takes the contact bound to that
     * socket earlier, or null if there was none.
     */
    internal fun bindPeerSocket(s: Socket, viaTor: Boolean): Boolean {
        val pinned = pinnedCallSocket
        if (pinned != null && pinned !== s && !pinned.isClosed && callLocked()) return false
        // A socket already recorded as incoming stays out of outgoingSocket. Any other socket is
        // treated as the outgoing dial.
        if (s !== incomingSocket) outgoingSocket = s
        activeSocket = s
        connectedViaTor = viaTor
        boundContactId = socketContacts[s]
        updateConnectedState()
        return true
    }

    /**
     * Leaves the incoming and active slots as they are, and keeps a pinned call socket open while
     * the call lock holds.
     */
    internal fun closeOutgoingSocketOnly() {
        val s = outgoingSocket ?: return
        if (s === pinnedCallSocket && callLocked()) return
        outgoingSocket = null
        runCatching { s.close() }
    }

    internal fun bindSocket(s: Socket) = bindSocketHook(s)

    /**
     * Any exception, a timeout included, counts as a failed handshake instead of propagating.
     */
    internal suspend fun performPeerHandshake(s: Socket, expectedPeerFingerprint: String?): Boolean =
        withContext(Dispatchers.IO) {
            try {
                PeerLanProbe.exchangeHello(s, localFingerprint() ?: "", expectedPeerFingerprint, HANDSHAKE_TIMEOUT_MS)
            } catch (e: Exception) {
                MeshLog.w("Handshake with ${peerHostFrom(s)} failed", e)
                false
            }
        }

    /** Runs the socket's read loop until it closes; an inbound peer first passes the handshake. */
    internal suspend fun handleClient(s: Socket, inbound: Boolean) = withContext(Dispatchers.IO) {
        // Registered before the handshake so that stop can close a socket still stuck in it.
        openSockets += s
        try {
            // A refused inbound peer returns here, and the finally block still drops and closes
            // its socket.
            if (inbound && !acceptInbound(s)) return@withContext
            val input = s.getInputStream()
            while (isActive) {
                // The contact used for progress is looked up per frame, so a bind made after the
                // handshake applies to later frames. A null result ends the loop.
                val body = ReadLoopPayload(input, contactIdForSocket(s) ?: resolveContactId(), this@LanTransport).run()
                    ?: break
                val crypto = sessionCrypto
                // A body that cannot be decrypted is skipped and reading goes on; the connection
                // is not closed.
                val plain = if (crypto != null) crypto.decryptBody(body) ?: continue else body
                val packet = try {
                    PacketCodec.decode(plain)
                } catch (e: Exception) {
                    MeshLog.w("Malformed packet from ${peerHostFrom(s)} dropped", e)
                    continue
                }
                // Unknown packets are dropped. When the 64-slot buffer is full, emit suspends and
                // pauses reading on this socket.
                if (packet != IncomingPacket.Unknown) _incomingPackets.emit(IncomingPacketEnvelope(packet, s))
            }
        } catch (e: Exception) {
            MeshLog.i("Connection ${peerHostFrom(s)} closed: ${e.message}")
        } finally {
            dropSocket(s)
        }
    }

    /** Inbound side of the handshake: the peer's HELLO, our HELLO back, then the accept hook. */
    private suspend fun acceptInbound(s: Socket): Boolean {
        // The timeout covers only the HELLO exchange. It is reset to 0 (no timeout) before the
        // read loop starts.
        s.soTimeout = HANDSHAKE_TIMEOUT_MS
        // A null read or any packet other than HELLO refuses the peer.
        val hello = PacketCodec.readPacket(s.getInputStream())?.let { PacketCodec.decode(it) }
        if (hello !is IncomingPacket.Hello) {
            MeshLog.w("Inbound ${peerHostFrom(s)} sent no HELLO — closed")
            return false
        }
        // This side's HELLO goes out before the accept hook runs, so a refused peer still receives
        // it.
        PacketCodec.writePacket(s.getOutputStream(), PacketCodec.encodeHello(localFingerprint() ?: ""))
        s.soTimeout = 0
        if (!onLanPeerVerified(hello.fingerprint, s)) {
            MeshLog.w("Inbound ${peerHostFrom(s)} refused (fingerprint ${hello.fingerprint})")
            return false
        }
        val host = peerHostFrom(s)
        // Recorded as incoming before the bind, so bindPeerSocket leaves it out of outgoingSocket.
        incomingSocket = s
        // A loopback host marks the session as running over Tor. If a locked call refuses the
        // bind, the socket stays open and keeps being read, but it is not active and its host is
        // not recorded.
        if (bindPeerSocket(s, isLoopback(host))) connectedPeerHost = host
        MeshLog.i("Inbound peer $host verified")
        // Runs even when the bind was refused.
        notifyConnectionReady()
        return true
    }

    /**
     * Clears only the slots that still point at this socket, so a newer session that replaced it
     * is left untouched.
     */
    private fun dropSocket(s: Socket) {
        openSockets -= s
        socketContacts.remove(s)
        writeLocks.remove(s)
        if (incomingSocket === s) incomingSocket = null
        if (outgoingSocket === s) outgoingSocket = null
        if (pinnedCallSocket === s) pinnedCallSocket = null
        // boundContactId belongs to the active session, so it is cleared only together with it.
        if (activeSocket === s) {
            activeSocket = null
            boundContactId = null
        }
        runCatching { s.close() }
        updateConnectedState()
    }

    internal fun updateConnectedState() {
        _isConnected.value = activePeerSocketOpen()
    }

    internal fun isLoopback(host: String?): Boolean = isLoopbackPeerHost(host)

    /**
     * Prefers the numeric address and falls back to hostString when the address is unresolved.
     * Returns null for a null or unconnected socket.
     */
    internal fun peerHostFrom(s: Socket?): String? {
        val address = s?.remoteSocketAddress as? InetSocketAddress ?: return null
        return address.address?.hostAddress ?: address.hostString
    }

    /** Writes [packet] on the active session, encrypted when the session has a key. */
    suspend fun sendRaw(packet: ByteArray): Boolean = writeTo(activeSocket, packet)

    /**
     * Returns false without writing when the socket is null or closed.
     */
    private suspend fun writeTo(s: Socket?, packet: ByteArray): Boolean {
        if (s == null || s.isClosed) return false
        val crypto = sessionCrypto?.takeIf { it.isEnabled }
        val framed = if (crypto != null) {
            // The body is taken out of the frame, encrypted and framed again. The plain packet is
            // sent as it is when there is no enabled crypto.
            PacketCodec.rewrapBody(crypto.encryptBody(PacketCodec.unwrapBody(packet)))
        } else {
            packet
        }
        // The ConcurrentMap getOrPut returns the stored Mutex even when two writers race to create
        // one.
        val lock = writeLocks.getOrPut(s) { Mutex() }
        return try {
            withContext(Dispatchers.IO) {
                lock.withLock { PacketCodec.writePacket(s.getOutputStream(), framed) }
            }
            true
        } catch (e: IOException) {
            MeshLog.w("Send to ${peerHostFrom(s)} failed", e)
            runCatching { s.close() }
            updateConnectedState()
            false
        }
    }

    suspend fun sendText2(messageId: String, text: String, meta: MessageMeta): Boolean =
        sendRaw(PacketCodec.encodeText2(messageId, text, meta))

    suspend fun sendFile2FromFile(
        messageId: String,
        caption: String,
        fileName: String,
        mimeType: String,
        file: File,
        meta: MessageMeta,
        contactId: Long,
    ): Boolean {
        // The whole file is read into memory before sending.
        val data = withContext(Dispatchers.IO) { file.readBytes() }
        return File2Sender(data, this, contactId, messageId, caption, fileName, mimeType, meta).run()
    }

    /**
     * messageId is used as both the ack key and the resume key.
     */
    suspend fun sendFile2Chunked(
        messageId: String,
        caption: String,
        fileName: String,
        mimeType: String,
        data: ByteArray,
        meta: MessageMeta,
        contactId: Long,
    ): Boolean = sendChunks(messageId, messageId, data, contactId) { i, total, slice, sha, chunkBytes ->
        PacketCodec.encodeFile2Chunk(
            messageId, i, total, data.size.toLong(), caption, fileName, mimeType, slice, meta,
            meta.expiresAtMs, sha, chunkBytes,
        )
    }

    suspend fun sendBundle2(messageId: String, caption: String, files: List<BundleFileEntry>, meta: MessageMeta): Boolean =
        Bundle2Sender(messageId, caption, files, meta, this).run()

    /**
     * An ack goes back on the socket the message came in on when one is given, and otherwise on
     * the active session.
     */
    suspend fun sendAck(status: Int, messageId: String, replySocket: Socket? = null): Boolean =
        writeTo(replySocket ?: activeSocket, PacketCodec.encodeAck(status, messageId))

    suspend fun sendChunkAck(messageId: String, chunkIndex: Int, replySocket: Socket): Boolean =
        writeTo(replySocket, PacketCodec.encodeChunkAck(messageId, chunkIndex))

    suspend fun sendDelete(messageId: String, scope: Int): Boolean =
        sendRaw(PacketCodec.encodeDelete(scope, messageId))

    suspend fun sendTyping(active: Boolean): Boolean = sendRaw(PacketCodec.encodeTyping(active))

    suspend fun sendCall(signalType: Int, callId: String): Boolean = sendRaw(PacketCodec.encodeCall(signalType, callId))

    suspend fun sendCallSignal(callId: String, json: String): Boolean =
        sendRaw(PacketCodec.encodeCallSignal(callId, json))

    suspend fun sendCallAudioOrdered(callId: String, seq: Int, opus: ByteArray): Boolean =
        sendRaw(PacketCodec.encodeCallAudio(callId, seq, opus))

    suspend fun sendCallVideoOrdered(callId: String, seq: Int, capturedAtMs: Long, jpeg: ByteArray): Boolean =
        sendRaw(PacketCodec.encodeCallVideo(callId, seq, capturedAtMs, jpeg))

    suspend fun sendGroupText2(
        groupId: String,
        clientMessageId: String,
        senderFp: String,
        senderName: String,
        logicalTimestamp: Long,
        text: String,
        messageType: String,
        replyToId: String?,
        replyToPreview: String?,
    ): Boolean = sendRaw(
        PacketCodec.encodeGroupText2(
            groupId, clientMessageId, senderFp, senderName, logicalTimestamp, text, messageType,
            replyToId, replyToPreview,
        ),
    )

    /** Chunks are resumed per [chunkStorageId] (message and recipient), acked per message id. */
    suspend fun sendGroupFile2FromFile(
        groupId: String,
        clientMessageId: String,
        senderFp: String,
        senderName: String,
        logicalTimestamp: Long,
        text: String,
        attachmentName: String,
        mimeType: String,
        file: File,
        replyToId: String?,
        replyToPreview: String?,
        chunkStorageId: String,
    ): Boolean {
        val data = withContext(Dispatchers.IO) { file.readBytes() }
        // Files up to the threshold go as one packet, with no ack wait or resume. Larger files are
        // sent in chunks.
        if (data.size <= PacketCodec.CHUNK_THRESHOLD_BYTES) {
            return sendRaw(
                PacketCodec.encodeGroupFile2(
                    groupId, clientMessageId, senderFp, senderName, logicalTimestamp, text,
                    attachmentName, mimeType, data, replyToId, replyToPreview,
                ),
            )
        }
        // Progress goes to whatever contact resolveContactId returns; null reports none.
        return sendChunks(clientMessageId, chunkStorageId, data, resolveContactId()) { i, total, slice, sha, chunkBytes ->
            PacketCodec.encodeGroupFile2Chunk(
                groupId, clientMessageId, senderFp, senderName, logicalTimestamp, i, total,
                data.size.toLong(), text, attachmentName, mimeType, slice, replyToId, replyToPreview,
                sha, chunkBytes,
            )
        }
    }

    suspend fun sendGroupSyncReq(groupId: String, afterTs: Long, limit: Int): Boolean =
        sendRaw(PacketCodec.encodeGroupSyncReq(groupId, afterTs, limit))

    /**
     * Replies on the socket that made the request, not on the active one.
     */
    suspend fun sendGroupSyncRsp(groupId: String, entries: List<GroupSyncEntry>, replySocket: Socket): Boolean =
        writeTo(replySocket, PacketCodec.encodeGroupSyncRsp(groupId, entries))

    suspend fun sendGroupInvite(groupId: String, groupName: String, creatorFp: String, creatorName: String): Boolean =
        sendRaw(PacketCodec.encodeGroupInvite(groupId, groupName, creatorFp, creatorName))

    suspend fun sendGroupInviteRsp(groupId: String, memberFp: String, accepted: Boolean): Boolean =
        sendRaw(PacketCodec.encodeGroupInviteRsp(groupId, memberFp, accepted))

    suspend fun sendGroupMemberSync(groupId: String, roster: List<String>): Boolean =
        sendRaw(PacketCodec.encodeGroupMemberSync(groupId, roster))

    /**
     * Sends [data] chunk by chunk, each one waiting for its CHUNK_ACK. A lost ack leaves the
     * resume point at that chunk, so the next attempt starts there instead of at 0.
     */
    private suspend fun sendChunks(
        messageId: String,
        resumeKey: String,
        data: ByteArray,
        contactId: Long?,
        encodeChunk: (index: Int, total: Int, slice: ByteArray, sha: ByteArray, chunkBytes: Int) -> ByteArray,
    ): Boolean {
        // The chunk size depends on whether the session runs over Tor.
        val chunkBytes = PacketCodec.chunkPayloadBytes(connectedViaTor)
        // Ceiling division: 250,000 bytes in 64,000-byte chunks gives 4 chunks, the last holding
        // 58,000. Empty data gives 0 chunks, so nothing is sent and the call returns true.
        val total = (data.size + chunkBytes - 1) / chunkBytes
        // The hash of the whole payload travels with every chunk.
        val sha = FileHashUtil.sha256(data)
        // Starts at the stored resume index. An index at or past total sends nothing and only
        // clears the stored state.
        for (i in ChunkSendResume.nextIndex(resumeKey) until total) {
            // end is clamped to the data size, so only the last chunk can be short.
            val end = minOf(data.size, (i + 1) * chunkBytes)
            val packet = encodeChunk(i, total, data.copyOfRange(i * chunkBytes, end), sha, chunkBytes)
            val waiter = chunkAckWaiter
            // The wait is registered before the write, so an ack that comes back at once is not
            // missed.
            val acked = coroutineScope {
                val ack = async(start = CoroutineStart.UNDISPATCHED) {
                    waiter?.await(messageId, i, CHUNK_ACK_TIMEOUT_MS) ?: true
                }
                // If the write fails, the pending wait is cancelled and the chunk counts as not
                // acked.
                if (sendRaw(packet)) ack.await() else false.also { ack.cancel() }
            }
            if (!acked) {
                MeshLog.w("Chunk $i/$total of $messageId not acked — resume later")
                // Stores the failed index, so the next call for this resumeKey starts again at
                // this chunk.
                ChunkSendResume.markFailed(resumeKey, i)
                return false
            }
            // Stores the index of the next chunk to send. With the numbers above, after chunk 0
            // progress reads 1 of 4 and 64,000 bytes.
            ChunkSendResume.markCompleted(resumeKey, i + 1)
            contactId?.let {
                transferProgressTracker?.reportOutgoing(it, messageId, i + 1, total, data.size.toLong(), end.toLong())
            }
        }
        // A finished transfer forgets its resume point and its progress entry.
        ChunkSendResume.clear(resumeKey)
        contactId?.let { transferProgressTracker?.clear(it, messageId) }
        return true
    }

    private companion object {
        // Tor circuits can take tens of seconds to carry the first bytes.
        const val HANDSHAKE_TIMEOUT_MS = 30_000
        /**
         * Applies to each chunk separately, so a long transfer can wait this long once per chunk.
         */
        const val CHUNK_ACK_TIMEOUT_MS = 60_000L
    }
}
