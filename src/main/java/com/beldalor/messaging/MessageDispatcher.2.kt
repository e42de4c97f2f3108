package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.AttachmentItem
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.MessageType
import com.beldalor.network.IncomingPacket
import com.beldalor.network.IncomingPacketEnvelope
import com.beldalor.util.MeshLog

// This file shows part 2 of 6 of the class MessageDispatcher. It holds the incoming-packet
// dispatch: it resolves the sender's contact, routes each packet kind to its handler, and
// runs the related storage, acknowledgement and progress steps.
// Members from other parts that this part uses:
//   private suspend fun resolveContactId(envelope: IncomingPacketEnvelope): Long?
//   private fun isPlausibleChatText(text: String): Boolean
//   private suspend fun handleIncomingFile2(contactId: Long, packet: IncomingPacket.File2, replySocket: Socket)
//   private suspend fun onNewIncomingMessage(contactId: Long, message: MessageEntity)
//   private suspend fun maybeSendReadAck(contactId: Long, messageId: String, replySocket: Socket)
//   private suspend fun acknowledgeIncomingDelivery(contactId: Long, messageId: String, replySocket: Socket)
class MessageDispatcher(
    private val app: BeldaLorApp,
    private val fileChunkAssembler: FileChunkAssembler
) {

    /**
     * Packets whose sender can't be resolved to a contact are dropped before any handler, ack or
     * sync runs.
     */
    suspend fun handleIncoming(envelope: IncomingPacketEnvelope) {
        val contactId = resolveContactId(envelope) ?: return
        val packet = envelope.packet
        val replySocket = envelope.replySocket

        // Every packet first passes through this routing. Group kinds go to the group dispatcher,
        // and any other kind from a resolved contact triggers a sync request to that peer. The
        // second when below then ignores the group kinds.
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

        when (packet) {
            is IncomingPacket.Hello -> Unit
            is IncomingPacket.Typing -> app.typingManager.setPeerTyping(contactId, packet.active)
            is IncomingPacket.Ack -> {
                // Only 0 and 1 are known ack codes. Any other value returns from the whole handler
                // without touching outgoing status.
                val status = when (packet.status) {
                    0 -> "DELIVERED"
                    1 -> "READ"
                    else -> return
                }
                app.messageRepository.updateOutgoingStatus(packet.messageId, status)
                MeshLog.i("ACK $status for ${packet.messageId}")
            }
            is IncomingPacket.Delete -> {
                val deleted = app.messageRepository.deleteByClientMessageId(contactId, packet.messageId)
                if (deleted) {
                    MeshLog.i("Remote delete ${packet.messageId}")
                }
            }
            is IncomingPacket.Text2 -> {
                // Blank reply fields and a non-positive expiry become null. A null result from the
                // repository returns early, so no acks are sent and no notification is raised.
                val message = app.messageRepository.receiveIncomingText(
                    contactId = contactId,
                    content = packet.content,
                    clientMessageId = packet.messageId,
                    replyToClientMessageId = packet.replyToMessageId.takeIf { it.isNotBlank() },
                    replyPreview = packet.replyPreview.takeIf { it.isNotBlank() },
                    expiresAt = packet.expiresAtMs.takeIf { it > 0L }
                ) ?: return
                // Delivery is acknowledged first, then a read ack may follow, and only then is the
                // new message announced locally.
                acknowledgeIncomingDelivery(contactId, packet.messageId, replySocket)
                maybeSendReadAck(contactId, packet.messageId, replySocket)
                onNewIncomingMessage(contactId, message)
            }
            is IncomingPacket.Bundle2 -> {
                // Every file is validated before any is stored, so one bad file rejects the whole
                // bundle and writes nothing to storage.
                val invalid = packet.files.any { !AttachmentStorage.isValidAttachmentData(it.data, it.mimeType) }
                if (invalid) {
                    MeshLog.w("Rejected invalid bundle ${packet.messageId}")
                    return
                }
                val attachments = packet.files.map { file ->
                    AttachmentItem(
                        relativePath = app.attachmentStorage.storeBytes(
                            contactId, file.fileName, file.mimeType, file.data
                        ),
                        fileName = file.fileName,
                        mimeType = file.mimeType,
                        messageType = MessageType.fromMime(file.mimeType)
                    )
                }
                val message = app.messageRepository.receiveIncomingBundle(
                    contactId = contactId,
                    attachments = attachments,
                    caption = packet.caption,
                    clientMessageId = packet.messageId,
                    replyToClientMessageId = packet.replyToMessageId.takeIf { it.isNotBlank() },
                    replyPreview = packet.replyPreview.takeIf { it.isNotBlank() },
                    expiresAt = packet.expiresAtMs.takeIf { it > 0L }
                )
                // A bundle is acknowledged and announced only when the repository returns a
                // message.
                if (message != null) {
                    acknowledgeIncomingDelivery(contactId, packet.messageId, replySocket)
                    maybeSendReadAck(contactId, packet.messageId, replySocket)
                    onNewIncomingMessage(contactId, message)
                    MeshLog.i("Received bundle ${packet.messageId} (${packet.files.size} files)")
                }
            }
            is IncomingPacket.File2 -> {
                // Any network-receive progress for this contact is cleared before a whole file is
                // handled.
                app.transferProgressTracker.clearNetworkReceive(contactId)
                handleIncomingFile2(contactId, packet, replySocket)
            }
            is IncomingPacket.ChunkAck -> {
                app.chunkAckWaiter.complete(packet.messageId, packet.chunkIndex)
            }
            is IncomingPacket.File2Chunk -> {
                // Stale partial transfers are purged before this chunk is ingested.
                fileChunkAssembler.purgeStale()
                app.transferProgressTracker.clearNetworkReceive(contactId)
                val result = fileChunkAssembler.ingest(contactId, packet)
                if (result.accepted) {
                    // Progress is reported only once at least one chunk is counted as received.
                    if (result.receivedChunks > 0) {
                        app.transferProgressTracker.reportIncoming(
                            contactId = contactId,
                            messageId = packet.messageId,
                            transferredChunks = result.receivedChunks,
                            totalChunks = packet.totalChunks,
                            totalBytes = packet.totalSize,
                            chunkPayloadBytes = packet.chunkPayloadBytes
                        )
                    }
                    // Only accepted chunks are acked. A rejected chunk gets no ChunkAck, so the
                    // sender's waiter for that index isn't completed.
                    app.transport.sendChunkAck(packet.messageId, packet.chunkIndex, replySocket)
                }
                // assembled is non-null only when the transfer is complete. It is then handled
                // like a single File2, and its progress entry is cleared afterwards.
                val assembled = result.assembled ?: return
                handleIncomingFile2(contactId, assembled, replySocket)
                app.transferProgressTracker.clear(contactId, assembled.messageId)
            }
            is IncomingPacket.Text -> {
                // Legacy text that fails the plausibility check is dropped. Legacy packets are
                // never acknowledged.
                if (!isPlausibleChatText(packet.content)) {
                    MeshLog.w("Dropped garbled legacy TEXT (${packet.content.length} chars)")
                    return
                }
                val message = app.messageRepository.saveIncomingText(contactId, packet.content) ?: return
                onNewIncomingMessage(contactId, message)
            }
            is IncomingPacket.File -> {
                // The legacy attachment is validated before its bytes are written to storage.
                if (!AttachmentStorage.isValidAttachmentData(packet.data, packet.mimeType)) {
                    MeshLog.w("Rejected invalid legacy attachment (${packet.data.size} bytes)")
                    return
                }
                val relativePath = app.attachmentStorage.storeBytes(
                    contactId, packet.fileName, packet.mimeType, packet.data
                )
                val message = app.messageRepository.saveIncomingAttachment(
                    contactId = contactId,
                    relativePath = relativePath,
                    fileName = packet.fileName,
                    mimeType = packet.mimeType,
                    type = MessageType.fromMime(packet.mimeType)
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

}
