/*
 * Drains pending group-message deliveries one recipient at a time, driven by two loops that
 * start() launches: a five-second poll and a watcher that flushes two seconds after the current
 * transport reports it is connected. flushPending asks the repository which messages are due now,
 * and flushMessage walks each one's pending recipients, skipping anyone who is not an accepted
 * member. Each recipient gets either a text send or, when the message has an attachment path, a
 * file send. A success marks that recipient delivered and a failure schedules a retry. The message
 * itself is marked delivered only when no recipient is left pending and this pass sent at least
 * one.
 */
package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.MessageType
import com.beldalor.data.db.GroupMessageEntity
import com.beldalor.util.MeshLog
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-recipient delivery queue for group messages, so every accepted member
 * is handled independently.
 */
class GroupOutboxProcessor(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope
) {
    /**
     * A failed recipient becomes due again at the pass time plus this delay: with Tor on, a
     * failure in a pass started at 1,000,000 ms is due again at 1,030,000.
     */
    private fun retryDelayMs(): Long =
        if (app.settingsRepository.isTorProxyEnabled()) 30_000L else 15_000L

    fun start() {
        scope.launch {
            while (isActive) {
                flushPending()
                delay(5000)
            }
        }

        scope.launch {
            // flatMapLatest follows only the newest transport's connection flow and drops the
            // previous one whenever app.transports emits.
            app.transports.flatMapLatest { it.isConnected }.collect { connected ->
                if (connected) {
                    delay(2000)
                    flushPending()
                }
            }
        }
    }

    suspend fun flushNow() {
        flushPending()
    }

    private suspend fun flushPending() {
        if (app.settingsRepository.isTorProxyEnabled()) {
            // Waits up to 60 seconds for the Tor SOCKS proxy, but the result is not checked, so
            // the flush goes on either way.
            app.awaitTorSocksReady(60_000)
        }
        // One timestamp serves the due query and every retry time in this pass, so retries count
        // from the start of the pass, not from the failed send.
        val now = System.currentTimeMillis()
        val due = app.groupMessageRepository.getPendingDeliveries(now)
        for (item in due) {
            flushMessage(item.groupId, item.clientMessageId, now)
        }
    }

    private suspend fun flushMessage(groupId: String, clientMessageId: String, now: Long) {
        val pending = app.groupMessageRepository.getPendingRecipients(groupId, clientMessageId, now)
        if (pending.isEmpty()) return

        val dbMessage = app.database.groupMessageDao()
            .getByClientId(groupId, clientMessageId) ?: return

        val acceptedIds = app.groupRepository.getAcceptedMemberContactIds(groupId)
        // Any recipient rows this creates are not in pending, which was read earlier, so they are
        // only sent on a later flush.
        app.groupMessageRepository.ensureRecipientsForAcceptedMembers(groupId, clientMessageId, acceptedIds)
        val acceptedSet = acceptedIds.toSet()

        var anySent = false
        val torEnabled = app.settingsRepository.isTorProxyEnabled()

        for (recipient in pending) {
            // Recipients outside the accepted set are neither marked delivered nor marked failed
            // in this pass.
            if (recipient.recipientContactId !in acceptedSet) continue

            val contact = app.contactRepository.getById(recipient.recipientContactId)
            val sent = deliverToRecipient(dbMessage, recipient.recipientContactId)
            if (sent) {
                MeshLog.i(
                    "Group outbox delivered ${dbMessage.clientMessageId.take(8)}… to ${contact?.name ?: recipient.recipientContactId}"
                )
                app.groupMessageRepository.markRecipientDelivered(
                    groupId,
                    clientMessageId,
                    recipient.recipientContactId
                )
                anySent = true
                // Space out successive sends when routing over Tor.
                if (torEnabled) delay(2500)
            } else {
                MeshLog.w("Group outbox failed ${dbMessage.clientMessageId.take(8)}… to ${contact?.name ?: recipient.recipientContactId}")
                app.groupMessageRepository.markRecipientFailed(
                    groupId,
                    clientMessageId,
                    recipient.recipientContactId,
                    now + retryDelayMs()
                )
            }
        }

        // Long.MAX_VALUE as the cutoff also counts recipients whose retry lies in the future, so a
        // failed recipient keeps the message from being marked delivered.
        val stillPending = app.groupMessageRepository.getPendingRecipients(groupId, clientMessageId, Long.MAX_VALUE)
        if (stillPending.isEmpty() && anySent) {
            app.groupMessageRepository.updateOutgoingDelivered(groupId, clientMessageId)
        }
    }

    private suspend fun deliverToRecipient(
        message: GroupMessageEntity,
        recipientContactId: Long
    ): Boolean {
        // A contact that cannot be reached counts as a failed send, so flushMessage schedules a
        // retry for it.
        if (!app.ensureConnectedForDelivery(recipientContactId)) return false

        // Cancels chunkAckWaiter state keyed by this message's client id before the file is sent
        // again.
        if (MessageType.hasAttachment(message.messageType) && message.attachmentPath != null) {
            app.chunkAckWaiter.cancelForMessage(message.clientMessageId)
        }

        if (!MessageType.hasAttachment(message.messageType) || message.attachmentPath == null) {
            return app.transport.sendGroupText2(
                groupId = message.groupId,
                clientMessageId = message.clientMessageId,
                senderFp = message.senderFingerprint,
                senderName = message.senderName,
                logicalTimestamp = message.logicalTimestamp,
                text = message.text,
                messageType = message.messageType,
                replyToId = message.replyToClientMessageId,
                replyToPreview = message.replyPreview
            )
        }

        return deliverFileToRecipient(message, recipientContactId)
    }

    private suspend fun deliverFileToRecipient(
        message: GroupMessageEntity,
        recipientContactId: Long
    ): Boolean {
        val path = message.attachmentPath ?: return false
        val file = File(path)
        if (!file.exists()) {
            MeshLog.w("Group attachment missing ${message.clientMessageId}")
            return false
        }

        // chunkStorageId joins the message id and the recipient id, for example "abc:42", so each
        // recipient's chunked transfer of the same file is stored under its own key.
        return app.transport.sendGroupFile2FromFile(
            groupId = message.groupId,
            clientMessageId = message.clientMessageId,
            senderFp = message.senderFingerprint,
            senderName = message.senderName,
            logicalTimestamp = message.logicalTimestamp,
            text = message.text,
            attachmentName = message.attachmentName ?: file.name,
            mimeType = message.mimeType ?: app.attachmentStorage.guessMime(file),
            file = file,
            replyToId = message.replyToClientMessageId,
            replyToPreview = message.replyPreview,
            chunkStorageId = "${message.clientMessageId}:$recipientContactId"
        )
    }
}
