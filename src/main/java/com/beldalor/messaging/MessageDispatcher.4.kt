package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import java.net.Socket

class MessageDispatcher(private val app: BeldaLorApp) {

    suspend fun sendDeliveredAck(messageId: String, replySocket: Socket? = null) {
        // Without a bound contact, no delivery ack is sent.
        val contactId = app.transport.boundContactId ?: return
        acknowledgeIncomingDelivery(contactId, messageId, replySocket)
    }

    // Ack type 1 is the read acknowledgement.
    suspend fun sendReadAck(messageId: String, replySocket: Socket? = null) {
        app.transport.sendAck(1, messageId, replySocket)
    }

    suspend fun sendReadReceiptsForContact(contactId: Long) {
        for (message in app.messageRepository.getUnreadIncoming(contactId)) {
            val clientMessageId = message.clientMessageId ?: continue
            // Marked only when the send reports success, so a failed ack leaves the message
            // unmarked.
            if (app.transport.sendAck(1, clientMessageId)) {
                app.messageRepository.markReadAckSent(message.id)
            }
        }
    }

}
