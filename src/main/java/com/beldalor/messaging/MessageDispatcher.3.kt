package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.MessageType
import com.beldalor.data.db.MessageEntity
import com.beldalor.network.IncomingPacket
import com.beldalor.util.MeshLog
import java.net.Socket

class MessageDispatcher(private val app: BeldaLorApp) {

    private suspend fun handleIncomingFile2(
        contactId: Long,
        packet: IncomingPacket.File2,
        replySocket: Socket,
    ) {
        // Invalid data is dropped before anything is stored, and the sender gets no delivery ack
        // for it.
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
        // A null result ends handling here, so no delivery ack, read ack or notification goes out
        // for this packet.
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

    private suspend fun onNewIncomingMessage(contactId: Long, message: MessageEntity) {
        // Only suppress notification when this exact chat is visibly open in foreground.
        val viewingThisChat = app.activeChatContactId == contactId && app.isAppInForeground
        if (!viewingThisChat) {
            val sender = app.contactRepository.getById(contactId)
            // A muted known sender gets no notification; an unknown sender is still notified under
            // the fallback name.
            if (sender != null &&
                NotificationMute.isMuted(sender.notificationsMuted, sender.notificationsMutedUntil)
            ) return
            val name = sender?.name ?: "Kontakt"
            val text = app.messageRepository.previewForMessage(message)
            app.messageNotifier.notifyNewMessage(contactId, name, text)
        }
    }

    private suspend fun maybeSendReadAck(
        contactId: Long,
        messageId: String,
        replySocket: Socket,
    ) {
        // Unlike the notification check, this needs only the active chat to match, not the app
        // being in foreground.
        if (app.activeChatContactId != contactId) return
        sendReadAck(messageId, replySocket)
        app.messageRepository.markReadAckSentByClientId(messageId)
    }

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
        // On failure the message stays unmarked and a flush is scheduled for this contact; only a
        // successful send is recorded.
        if (!ok) {
            MeshLog.w("Delivery ACK failed for $messageId — queued for retry")
            app.deliveryAckProcessor.scheduleFlush(contactId)
            return
        }
        app.messageRepository.markDeliveryAckSent(messageId)
    }

}
