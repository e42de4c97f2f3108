package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.MessageType
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Outbox delivery loop: connects to the contact, sends each queued message and marks it
// as sent, failed or pending retry. Attachment and bundle messages go to their senders.
class MessageDispatcher(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope,
    private val maxRetries: Int,
    private val retryDelayMs: Long,
) {
    private val outboxMutex = Mutex()

    suspend fun processOutbox(contactId: Long, connectOptions: DeliveryConnectOptions) {
        if (!(app.transport.isConnected.value && app.transport.boundContactId == contactId)) {
            if (!app.ensureConnectedForDelivery(contactId, connectOptions)) {
                MeshLog.i("Outbox: cannot reach contact $contactId")
                return
            }
        }
        app.cryptoContact = app.contactRepository.getById(contactId)
        app.ensureSessionCrypto()

        // One pass at a time, so two concurrent calls cannot pick up and send the same queued
        // messages.
        outboxMutex.withLock {
            val messages = app.messageRepository.getOutgoingToSend(contactId)
            for (message in messages) {
                // A retryCount at or above the limit fails without another attempt. With
                // maxRetries 3, count 3 fails.
                if (message.retryCount >= maxRetries) {
                    app.messageRepository.markFailed(message)
                    continue
                }
                // Messages without a client id are skipped and keep their current status.
                val clientId = message.clientMessageId ?: continue
                app.messageRepository.markSending(message)

                val meta = app.messageRepository.metaFromEntity(message)
                val hasAttachment = MessageType.hasAttachment(message.messageType)
                var sent = false
                try {
                    sent = if (message.messageType == "TEXT") {
                        app.transport.sendText2(clientId, message.text, meta)
                    } else if (message.messageType == "BUNDLE") {
                        sendBundleMessage(message, clientId)
                    } else if (hasAttachment) {
                        sendSingleAttachmentMessage(message, clientId)
                    } else {
                        // Unknown types count as not sent and are queued for retry.
                        false
                    }
                } catch (e: Exception) {
                    MeshLog.e("Outbox send failed for $clientId", e)
                } finally {
                    // Drop pending chunk acks and progress for an attachment that did not go out
                    if (!sent && hasAttachment) {
                        // NonCancellable lets the cleanup finish even when the coroutine is being
                        // cancelled.
                        withContext(NonCancellable) {
                            app.chunkAckWaiter.cancelForMessage(clientId)
                            app.transferProgressTracker.clear(message.contactId, clientId)
                        }
                    }
                    if (!sent) {
                        val current = app.messageRepository.getById(message.id)
                        // Only a message still SENDING goes back to retry. Any status changed
                        // meanwhile is left alone. This also runs on cancellation, when the code
                        // below does not.
                        if (current?.deliveryStatus == "SENDING") {
                            app.messageRepository.markPendingRetry(current, retryDelayMs)
                        }
                    }
                }

                if (sent) {
                    app.messageRepository.markSent(message)
                    MeshLog.i("Outbox sent message $clientId")
                } else {
                    // If the row is gone, the loaded copy is used. A row already PENDING is not
                    // rescheduled again.
                    val current = app.messageRepository.getById(message.id) ?: message
                    if (current.deliveryStatus != "PENDING") {
                        app.messageRepository.markPendingRetry(current, retryDelayMs)
                    }
                }
            }
        }
    }

}
