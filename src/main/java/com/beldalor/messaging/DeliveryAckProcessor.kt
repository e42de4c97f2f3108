/*
 * Resends pending delivery acknowledgements, either on a repeating background timer or at once for
 * a single contact on request. Each flush reads that contact's pending acks from the message
 * repository and connects for delivery. It sends only while the transport is bound to that contact
 * with an open peer socket. One mutex keeps background and urgent flushes from using the transport
 * together.
 */
package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeliveryAckProcessor(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope
) {
    /**
     * Held across the connect, the socket check and every send, so only one flush drives the
     * transport at a time.
     */
    private val transportMutex = Mutex()
    private val retryIntervalMs = 12_000L

    fun start() {
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first background pass runs 12 seconds after start
                // rather than immediately.
                delay(retryIntervalMs)
                flushAll()
            }
        }
    }

    fun scheduleFlush(contactId: Long) {
        // Fire-and-forget, and treated as urgent, so it connects with user options instead of
        // background ones.
        scope.launch { flushContact(contactId, urgent = true) }
    }

    private suspend fun flushAll() {
        val contacts = app.messageRepository.getContactIdsWithPendingDeliveryAcks()
        for (contactId in contacts) {
            flushContact(contactId, urgent = false)
        }
    }

    private suspend fun flushContact(contactId: Long, urgent: Boolean) {
        val pending = app.messageRepository.getPendingDeliveryAcksForContact(contactId)
        // Checked before taking the lock, so a contact with nothing pending never waits on another
        // flush.
        if (pending.isEmpty()) return
        transportMutex.withLock {
            val connectOptions = if (urgent) {
                DeliveryConnectOptions.USER
            } else {
                DeliveryConnectOptions.BACKGROUND
            }
            if (!app.ensureConnectedForDelivery(contactId, connectOptions)) {
                return
            }
            // Only send over the socket that is bound to this contact.
            if (app.transport.boundContactId != contactId || !app.transport.activePeerSocketOpen()) {
                return
            }
            for (msg in pending) {
                // Acks without a client message id are skipped and stay pending.
                val msgId = msg.clientMessageId ?: continue
                val ok = app.transport.sendAck(0, msgId)
                if (ok) {
                    // Only successful sends are marked; failed ones stay pending for the next
                    // periodic pass.
                    app.messageRepository.markDeliveryAckSent(msgId)
                    MeshLog.i("Delivery ACK retry OK for $msgId")
                } else {
                    MeshLog.w("Delivery ACK retry failed for $msgId")
                }
            }
        }
    }
}
