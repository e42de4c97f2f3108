/*
 * Routes every packet arriving on the current transport to the right handler and runs the outbox
 * that sends queued messages to one contact. start collects the packet flow and hands each
 * envelope to handleIncoming, which first resolves and binds the sending contact, then passes
 * group packets to the group dispatcher and handles direct text, file, chunk, bundle, ack, delete
 * and typing packets itself. Received messages are stored, acknowledged as delivered, acknowledged
 * as read when their chat is open, and announced by notification. processOutbox connects to a
 * contact, sends each pending message under one mutex, and records it as sent, failed or pending
 * retry.
 */
package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.AttachmentItem
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.MessageType
import com.beldalor.data.db.MessageEntity
import com.beldalor.network.BundleFileEntry
import com.beldalor.network.IncomingPacket
import com.beldalor.network.IncomingPacketEnvelope
import com.beldalor.util.MeshLog
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MessageDispatcher(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope,
) {

    /**
     * Messages whose retryCount has reached this value are marked failed instead of being sent
     * again.
     */
    private val maxRetries = 10
    /**
     * Delay in milliseconds passed to markPendingRetry whenever an outbox send does not succeed.
     */
    private val retryDelayMs = 15_000L
    /**
     * One mutex for the whole dispatcher, so outbox runs for different contacts also wait for each
     * other.
     */
    private val outboxMutex = Mutex()

    /**
     * Holds partial chunked transfers between packets and shares the progress tracker with the
     * chunk handling in handleIncoming.
     */
    private val fileChunkAssembler = FileChunkAssembler(app.cacheDir, app.transferProgressTracker)

    /**
     * Each call launches another collection, so calling it twice would handle every packet twice.
     */
    fun start() {
        scope.launch {
            // Packets are handled one at a time, so a slow handler delays later packets.
            // flatMapLatest follows the transport that restartNetwork builds after a port change.
            app.transports.flatMapLatest { it.incomingPackets }
                .collect(IncomingEnvelopeCollector(this@MessageDispatcher))
        }
    }

    /**
     * Finds the contact behind the packet's reply socket, first through an existing socket binding
     * and otherwise through the app's peer resolution. On success it has side effects that later
     * handling relies on: the contact becomes the connected contact and the crypto contact, and an
     * unbound socket is bound to it. A null result makes handleIncoming drop the packet.
     */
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
        app.connectedContactId = contact.id
        app.setCryptoContact(contact)
        // Checked again because the socket may already have been bound when the contact was found
        // through that binding.
        if (app.transport.contactIdForSocket(socket) == null) {
            app.transport.bindContact(contact.id, socket)
        }
        return contact.id
    }

    private fun isTorLoopbackSocket(socket: Socket): Boolean {
        val host = (socket.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress
            ?: (socket.remoteSocketAddress as? InetSocketAddress)?.hostString
            ?: return false
        return host == "127.0.0.1" || host == "::1" || host == "0:0:0:0:0:0:0:1"
    }

    /**
     * Used only for legacy TEXT packets. Empty text and text longer than 32768 characters are
     * rejected outright. Replacement characters, control characters other than newline, carriage
     * return and tab, and unpaired surrogates each count as one bad character. Example: 100
     * characters with 4 bad gives 0.04 and is accepted, while 5 bad gives exactly 0.05 and is
     * rejected.
     */
    private fun isPlausibleChatText(text: String): Boolean {
        if (text.isEmpty() || text.length > 32768) return false
        var controlOrReplacement = 0
        for ((i, c) in text.withIndex()) {
            when {
                c == '\uFFFD' -> controlOrReplacement++
                c.code < 0x20 && c != '\n' && c != '\r' && c != '\t' -> controlOrReplacement++
                c.isHighSurrogate() -> if (text.getOrNull(i + 1)?.isLowSurrogate() != true) controlOrReplacement++
                c.isLowSurrogate() -> if (text.getOrNull(i - 1)?.isHighSurrogate() != true) controlOrReplacement++
            }
        }
        // Accept only if fewer than 5% of the characters look like garbage
        return controlOrReplacement / text.length.toFloat() < 0.05f
    }

    /**
     * Drops the packet when the contact cannot be resolved. A return inside any branch ends the
     * whole call, so nothing after that branch runs.
     */
    suspend fun handleIncoming(envelope: IncomingPacketEnvelope) {
        val contactId = resolveContactId(envelope) ?: return
        val packet = envelope.packet
        val replySocket = envelope.replySocket

        // Group packets are handed to the group dispatcher. Every other packet, including Hello
        // and Typing, makes the dispatcher request a group sync from this peer before the packet's
        // own handling below.
        when (packet) {
            is IncomingPacket.GroupText2,
            is IncomingPacket.GroupFile2,
            is IncomingPacket.GroupFile2Chunk,
            is IncomingPacket.GroupSyncReq,
            is IncomingPacket.GroupSyncRsp,
            is IncomingPacket.GroupInvite,
            is IncomingPacket.GroupInviteRsp,
            is IncomingPacket.GroupMemberSync -> app.groupDispatcher.handleIncoming(envelope, contactId)
            else -> app.groupDispatcher.requestSyncFromPeer(contactId)
        }

        // Only direct packets do work here. The group branches are listed again so that every
        // packet type has a branch.
        when (packet) {
            is IncomingPacket.Hello -> Unit
            is IncomingPacket.Typing -> app.typingManager.setPeerTyping(contactId, packet.active)
            is IncomingPacket.Ack -> {
                // Status 0 means delivered and 1 means read, the same codes
                // acknowledgeIncomingDelivery and sendReadAck send. Any other code ignores the
                // packet without changing anything.
                val status = when (packet.status) {
                    0 -> "DELIVERED"
                    1 -> "READ"
                    else -> return
                }
                app.messageRepository.updateOutgoingStatus(packet.messageId, status)
                MeshLog.i("ACK $status for ${packet.messageId}")
            }
            is IncomingPacket.Delete -> {
                // The delete is limited to this contact's messages, because the lookup takes both
                // the contact id and the client message id.
                val deleted = app.messageRepository.deleteByClientMessageId(contactId, packet.messageId)
                if (deleted) {
                    MeshLog.i("Remote delete ${packet.messageId}")
                }
            }
            is IncomingPacket.Text2 -> {
                // A null result stops handling without an ack or a notification. An empty reply id
                // or reply preview becomes null, and an expiry of zero or less becomes null,
                // meaning no expiry.
                val message = app.messageRepository.receiveIncomingText(
                    contactId = contactId,
                    text = packet.content,
                    clientMessageId = packet.messageId,
                    replyToClientMessageId = packet.replyToMessageId.takeIf { it.isNotBlank() },
                    replyPreview = packet.replyPreview.takeIf { it.isNotBlank() },
                    expiresAt = packet.expiresAtMs.takeIf { it > 0L }
                ) ?: return
                acknowledgeIncomingDelivery(contactId, packet.messageId, replySocket)
                maybeSendReadAck(contactId, packet.messageId, replySocket)
                onNewIncomingMessage(contactId, message)
            }
            is IncomingPacket.Bundle2 -> {
                // Every file is checked before any is stored, so one invalid file rejects the
                // whole bundle. Example: with three files where only the second is invalid, none
                // of them is written.
                val invalid = packet.files.any { !AttachmentStorage.isValidAttachmentData(it.data, it.mimeType) }
                if (invalid) {
                    MeshLog.w("Rejected invalid bundle ${packet.messageId}")
                    return
                }
                val attachments = packet.files.map { file ->
                    AttachmentItem(
                        file = app.attachmentStorage.storeBytes(
                            contactId, file.fileName, file.mimeType, file.data
                        ),
                        fileName = file.fileName,
                        mimeType = file.mimeType,
                        messageType = MessageType.fromMime(file.mimeType)
                    )
                }
                val message = app.messageRepository.receiveIncomingBundle(
                    contactId = contactId,
                    items = attachments,
                    caption = packet.caption,
                    clientMessageId = packet.messageId,
                    replyToClientMessageId = packet.replyToMessageId.takeIf { it.isNotBlank() },
                    replyPreview = packet.replyPreview.takeIf { it.isNotBlank() },
                    expiresAt = packet.expiresAtMs.takeIf { it > 0L }
                )
                // Acks and the notification follow only when the repository returns a stored
                // message.
                if (message != null) {
                    acknowledgeIncomingDelivery(contactId, packet.messageId, replySocket)
                    maybeSendReadAck(contactId, packet.messageId, replySocket)
                    onNewIncomingMessage(contactId, message)
                    MeshLog.i("Received bundle ${packet.messageId} (${packet.files.size} files)")
                }
            }
            is IncomingPacket.File2 -> {
                // Clears network receive progress for this contact before the single-packet file
                // is processed.
                app.transferProgressTracker.clearNetworkReceive(contactId)
                handleIncomingFile2(contactId, packet, replySocket)
            }
            is IncomingPacket.ChunkAck -> {
                // Completes the wait registered for this message id and chunk index, which a
                // chunked sender may be suspended on.
                app.chunkAckWaiter.complete(packet.messageId, packet.chunkIndex)
            }
            is IncomingPacket.File2Chunk -> {
                // Stale partial transfers are purged before each new chunk is ingested.
                fileChunkAssembler.purgeStale()
                app.transferProgressTracker.clearNetworkReceive(contactId)
                val result = fileChunkAssembler.ingest(contactId, packet)
                // A chunk ack goes back only for accepted chunks. Incoming progress is reported
                // only once at least one chunk has been counted.
                if (result.accepted) {
                    if (result.receivedChunks > 0) {
                        app.transferProgressTracker.reportIncoming(
                            contactId = contactId,
                            messageId = packet.messageId,
                            completedChunks = result.receivedChunks,
                            totalChunks = packet.totalChunks,
                            totalBytes = packet.totalSize,
                            chunkPayloadBytes = packet.chunkPayloadBytes
                        )
                    }
                    app.transport.sendChunkAck(packet.messageId, packet.chunkIndex, replySocket)
                }
                // When the last chunk completes the file, it goes through the same path as a
                // single-packet File2, and its progress entry is cleared afterwards.
                val assembled = result.assembled ?: return
                handleIncomingFile2(contactId, assembled, replySocket)
                app.transferProgressTracker.clear(contactId, assembled.messageId)
            }
            is IncomingPacket.Text -> {
                if (!isPlausibleChatText(packet.content)) {
                    MeshLog.w("Dropped garbled legacy TEXT (${packet.content.length} chars)")
                    return
                }
                // Legacy text gets no delivery or read ack, only storage and a notification.
                val message = app.messageRepository.saveIncomingText(contactId, packet.content) ?: return
                onNewIncomingMessage(contactId, message)
            }
            is IncomingPacket.File -> {
                // Legacy files are validated, stored and saved like File2, but no ack is sent
                // back.
                if (!AttachmentStorage.isValidAttachmentData(packet.data, packet.mimeType)) {
                    MeshLog.w("Rejected invalid legacy attachment (${packet.data.size} bytes)")
                    return
                }
                val relativePath = app.attachmentStorage.storeBytes(
                    contactId, packet.fileName, packet.mimeType, packet.data
                )
                val message = app.messageRepository.saveIncomingAttachment(
                    contactId = contactId,
                    file = relativePath,
                    fileName = packet.fileName,
                    mimeType = packet.mimeType,
                    messageType = MessageType.fromMime(packet.mimeType)
                ) ?: return
                onNewIncomingMessage(contactId, message)
            }
            is IncomingPacket.Unknown -> Unit
            is IncomingPacket.GroupText2,
            is IncomingPacket.GroupFile2,
            is IncomingPacket.GroupFile2Chunk,
            is IncomingPacket.GroupSyncReq,
            is IncomingPacket.GroupSyncRsp,
            is IncomingPacket.GroupInvite,
            is IncomingPacket.GroupInviteRsp,
            is IncomingPacket.GroupMemberSync -> Unit
            is IncomingPacket.Call -> Unit
            is IncomingPacket.CallSignal,
            is IncomingPacket.CallAudio,
            is IncomingPacket.CallVideo -> Unit
        }
    }

    /**
     * Validates the data before anything is written, stores the bytes, then saves the message with
     * the stored path. Empty reply fields and non-positive expiry become null. When the repository
     * returns null, the call ends without acks or a notification. Otherwise a delivery ack, a read
     * ack if the chat is open, and a notification follow in that order.
     */
    private suspend fun handleIncomingFile2(
        contactId: Long,
        packet: IncomingPacket.File2,
        replySocket: Socket,
    ) {
        if (!AttachmentStorage.isValidAttachmentData(packet.data, packet.mimeType)) {
            MeshLog.w(
                "Rejected invalid attachment ${packet.messageId} " +
                    "(${packet.data.size} bytes)",
            )
            return
        }
        val stored = app.attachmentStorage.storeBytes(
            contactId,
            packet.fileName,
            packet.mimeType,
            packet.data,
        )
        val type = MessageType.fromMime(packet.mimeType)
        val saved = app.messageRepository.receiveIncomingAttachment(
            contactId,
            stored,
            packet.fileName,
            packet.mimeType,
            type,
            packet.caption,
            packet.messageId,
            packet.replyToMessageId.takeIf { it.isNotBlank() },
            packet.replyPreview.takeIf { it.isNotBlank() },
            packet.expiresAtMs.takeIf { it > 0L },
        ) ?: return
        acknowledgeIncomingDelivery(contactId, packet.messageId, replySocket)
        maybeSendReadAck(contactId, packet.messageId, replySocket)
        onNewIncomingMessage(contactId, saved)
    }

    /**
     * Notifies unless this chat is open with the app in the foreground. When the contact row is
     * missing, the mute check is skipped and the fallback name "Kontakt" is used.
     */
    private suspend fun onNewIncomingMessage(contactId: Long, message: MessageEntity) {
        // Only suppress notification when this exact chat is visibly open in foreground.
        val viewingThisChat = app.activeChatContactId == contactId && app.isAppInForeground()
        if (!viewingThisChat) {
            val sender = app.contactRepository.getById(contactId)
            if (sender != null &&
                NotificationMute.isMuted(sender.notificationsMuted, sender.notificationsMutedUntil)
            ) return
            val name = sender?.name ?: "Kontakt"
            val text = app.messageRepository.previewForMessage(message)
            app.messageNotifier.notifyNewMessage(contactId, name, text)
        }
    }

    /**
     * Sends the read ack only when this contact's chat is the active one, without checking
     * foreground state. The message is then marked read-acked by client id whatever the send
     * returned.
     */
    private suspend fun maybeSendReadAck(
        contactId: Long,
        messageId: String,
        replySocket: Socket,
    ) {
        if (app.activeChatContactId != contactId) return
        sendReadAck(messageId, replySocket)
        app.messageRepository.markReadAckSentByClientId(messageId)
    }

    /**
     * Sends ack type 0, the delivery acknowledgement. On success the message is marked as
     * delivery-acked. On failure nothing is marked and a flush is scheduled for the contact.
     */
    private suspend fun acknowledgeIncomingDelivery(
        contactId: Long,
        messageId: String,
        replySocket: Socket? = null,
    ) {
        val ok = app.transport.sendAck(
            0,
            messageId,
            replySocket,
        )
        if (!ok) {
            MeshLog.w("Delivery ACK failed for $messageId — queued for retry")
            app.deliveryAckProcessor.scheduleFlush(contactId)
            return
        }
        app.messageRepository.markDeliveryAckSent(messageId)
    }

    /**
     * Uses the contact currently bound to the transport. With none bound, no ack is sent.
     */
    suspend fun sendDeliveredAck(messageId: String, replySocket: Socket? = null) {
        val contactId = app.transport.boundContactId ?: return
        acknowledgeIncomingDelivery(contactId, messageId, replySocket)
    }

    // Ack type 1 is the read acknowledgement.
    suspend fun sendReadAck(messageId: String, replySocket: Socket? = null) {
        app.transport.sendAck(1, messageId, replySocket)
    }

    /**
     * Sends read acks through the transport's default route, with no reply socket, for each unread
     * incoming message of the contact. Messages without a client id are skipped. A message is
     * marked by row id only when its ack was sent.
     */
    suspend fun sendReadReceiptsForContact(contactId: Long) {
        for (message in app.messageRepository.getUnreadIncoming(contactId)) {
            val clientMessageId = message.clientMessageId ?: continue
            if (app.transport.sendAck(1, clientMessageId)) {
                app.messageRepository.markReadAckSent(message.id)
            }
        }
    }

    // Outbox delivery loop: connects to the contact, sends each queued message and marks it
    // as sent, failed or pending retry. Attachment and bundle messages go to their senders.
    suspend fun processOutbox(contactId: Long, connectOptions: DeliveryConnectOptions) {
        // The existing connection is reused only when it is connected and bound to this same
        // contact. Otherwise a connection is attempted, and the run ends if that fails.
        if (!(app.transport.isConnected.value && app.transport.boundContactId == contactId)) {
            if (!app.ensureConnectedForDelivery(contactId, connectOptions)) {
                MeshLog.i("Outbox: cannot reach contact $contactId")
                return
            }
        }
        // The crypto contact is set before any message is encrypted and sent.
        app.setCryptoContact(app.contactRepository.getById(contactId))

        outboxMutex.withLock {
            val messages = app.messageRepository.getOutgoingToSend(contactId)
            for (message in messages) {
                // A retryCount at or above the limit fails without another attempt. With
                // maxRetries 10, count 10 fails.
                if (message.retryCount >= maxRetries) {
                    app.messageRepository.markFailed(message)
                    continue
                }
                // A message with no client id is skipped with its status left unchanged.
                val clientId = message.clientMessageId ?: continue
                app.messageRepository.markSending(message)

                val meta = app.messageRepository.metaFromEntity(message)
                val hasAttachment = MessageType.hasAttachment(message.messageType)
                var sent = false
                try {
                    // A type that is neither TEXT nor BUNDLE and carries no attachment gives false
                    // and is handled like a failed send.
                    sent = if (message.messageType == "TEXT") {
                        app.transport.sendText2(clientId, message.text, meta)
                    } else if (message.messageType == "BUNDLE") {
                        sendBundleMessage(message, clientId)
                    } else if (hasAttachment) {
                        sendSingleAttachmentMessage(message, clientId)
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    MeshLog.e("Outbox send failed for $clientId", e)
                } finally {
                    // Drop pending chunk acks and progress for an attachment that did not go out
                    if (!sent && hasAttachment) {
                        // A finally block also runs when the coroutine is cancelled.
                        // NonCancellable lets these suspending cleanup calls finish in that case.
                        withContext(NonCancellable) {
                            app.chunkAckWaiter.cancelForMessage(clientId)
                            app.transferProgressTracker.clear(message.contactId, clientId)
                        }
                    }
                    if (!sent) {
                        // The row is read again because a sender may have changed its status. Only
                        // a message still in SENDING is moved to pending retry here.
                        val current = app.messageRepository.getById(message.id)
                        if (current?.deliveryStatus == "SENDING") {
                            app.messageRepository.markPendingRetry(current, retryDelayMs)
                        }
                    }
                }

                if (sent) {
                    app.messageRepository.markSent(message)
                    MeshLog.i("Outbox sent message $clientId")
                } else {
                    val current = app.messageRepository.getById(message.id) ?: message
                    if (current.deliveryStatus != "PENDING") {
                        app.messageRepository.markPendingRetry(current, retryDelayMs)
                    }
                }
            }
        }
    }

    /**
     * Marks the message failed and returns false when it has no path, when the file is missing, or
     * when the file fails validation. Attachment name and MIME type fall back to the file's own
     * name and a guessed type.
     */
    private suspend fun sendSingleAttachmentMessage(
        message: MessageEntity,
        clientId: String
    ): Boolean {
        val filePath = message.attachmentPath ?: run {
            app.messageRepository.markFailed(message)
            return false
        }
        val file = File(filePath)
        if (!file.exists() || !AttachmentStorage.isValidFile(file, message.mimeType)) {
            app.messageRepository.markFailed(message)
            return false
        }
        // Text equal to the automatic label goes out as an empty caption. Example: a VIDEO named
        // clip.mp4 with text "Wideo: clip.mp4" is sent without a caption.
        val caption = if (message.text == defaultLabel(message)) "" else message.text
        return app.transport.sendFile2FromFile(
            clientId,
            caption,
            message.attachmentName ?: file.name,
            message.mimeType ?: app.attachmentStorage.guessMime(file),
            file,
            app.messageRepository.metaFromEntity(message),
            message.contactId
        )
    }

    /**
     * A bundle needs at least two attachment rows. Every file must exist and pass validation, or
     * the message is marked failed. Each file is read whole into memory before sending.
     */
    private suspend fun sendBundleMessage(
        message: MessageEntity,
        clientId: String
    ): Boolean {
        val attachments = app.messageRepository.getAttachmentsForMessage(message.id)
        if (attachments.size < 2) {
            app.messageRepository.markFailed(message)
            return false
        }
        val files = mutableListOf<BundleFileEntry>()
        var totalBytes = 0
        for (entity in attachments) {
            val file = File(entity.filePath)
            if (!file.exists() || !AttachmentStorage.isValidFile(file, entity.mimeType)) {
                app.messageRepository.markFailed(message)
                return false
            }
            val bytes = file.readBytes()
            // The limit is checked after each file is read. Example: three 10 MiB files reach 20
            // MiB after the second and 30 MiB after the third, which fails the message.
            totalBytes += bytes.size
            // Combined bundle payload is capped at 25 MiB
            if (totalBytes > 26_214_400) {
                MeshLog.w("Bundle payload too large for $clientId")
                app.messageRepository.markFailed(message)
                return false
            }
            files.add(BundleFileEntry(entity.fileName, entity.mimeType, bytes))
        }
        val caption = bundleCaption(message, attachments.size)
        return app.transport.sendBundle2(
            clientId,
            caption,
            files,
            app.messageRepository.metaFromEntity(message)
        )
    }

    /**
     * Drops the automatic count label. Example: with 3 attachments, text "3 załączników" becomes
     * an empty caption, and any other text is kept.
     */
    private fun bundleCaption(message: MessageEntity, count: Int): String {
        val autoLabel = "$count załączników"
        return if (message.text == autoLabel) "" else message.text
    }

    /**
     * Gives the automatic text stored for each attachment type. For BUNDLE it returns the
     * message's own text, so the comparison in sendSingleAttachmentMessage always matches.
     * Unlisted types fall back to the attachment name, or to an empty string when there is none.
     */
    private fun defaultLabel(message: MessageEntity): String = when (message.messageType) {
        "IMAGE" -> "Zdjęcie"
        "VIDEO" -> "Wideo: ${message.attachmentName.orEmpty()}"
        "PDF" -> "PDF: ${message.attachmentName.orEmpty()}"
        "AUDIO" -> "Audio: ${message.attachmentName.orEmpty()}"
        "VOICE" -> "Wiadomość głosowa"
        "BUNDLE" -> message.text
        else -> message.attachmentName.orEmpty()
    }
}
