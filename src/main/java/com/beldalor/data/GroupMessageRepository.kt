/*
 * Stores group chat messages locally, tracks delivery to each recipient, and keeps a relay-cache
 * copy of every newly stored message so it can be handed to other members during sync. Outgoing
 * messages get a random client id, PENDING status and one PENDING recipient row per distinct
 * contact. Incoming messages are deduplicated by group and client id. Both paths copy new rows
 * into the relay cache, and getMessagesForSync merges that cache back with the message table.
 * Recipient rows drive delivery retries, and members who join later get rows through the backfill
 * and ensure methods.
 */
package com.beldalor.data

import com.beldalor.data.db.GroupMessageDao
import com.beldalor.data.db.GroupMessageEntity
import com.beldalor.data.db.GroupMessageRecipientDao
import com.beldalor.data.db.GroupMessageRecipientEntity
import com.beldalor.data.db.GroupPendingRow
import com.beldalor.data.db.GroupRelayCacheDao
import com.beldalor.data.db.GroupRelayCacheEntity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * Holds no state of its own; every method reads or writes through the three DAOs.
 */
class GroupMessageRepository(
    private val messageDao: GroupMessageDao,
    private val recipientDao: GroupMessageRecipientDao,
    private val relayCacheDao: GroupRelayCacheDao
) {
    /**
     * Turns a TTL in seconds into an absolute epoch-millis deadline, and a zero or negative TTL
     * means no expiry, returned as null. For example, ttlSeconds 60 with now 1_000 gives 61_000.
     * Callers pass their own now so one clock reading covers every timestamp they set.
     */
    fun expiresAtFromNow(ttlSeconds: Long, now: Long = System.currentTimeMillis()): Long? =
        if (ttlSeconds > 0L) now + ttlSeconds * 1000L else null

    fun observeMessages(groupId: String): Flow<List<GroupMessageEntity>> = messageDao.observeMessages(groupId)

    suspend fun maxLogicalTimestamp(groupId: String): Long = messageDao.maxLogicalTimestamp(groupId)

    suspend fun getRecipients(groupId: String, clientMessageId: String): List<GroupMessageRecipientEntity> =
        recipientDao.getRecipients(groupId, clientMessageId)

    /**
     * Plain text send: the type is TEXT and all attachment fields are null.
     */
    suspend fun createOutgoing(
        groupId: String,
        text: String,
        ownFingerprint: String,
        ownDisplayName: String,
        recipientContactIds: List<Long>,
        autoDeleteSeconds: Long = 0L,
        replyToClientMessageId: String? = null,
        replyPreview: String? = null
    ): GroupMessageEntity = createOutgoingInternal(
        groupId = groupId,
        text = text,
        ownFingerprint = ownFingerprint,
        ownDisplayName = ownDisplayName,
        recipientContactIds = recipientContactIds,
        messageType = "TEXT",
        attachmentPath = null,
        attachmentName = null,
        mimeType = null,
        autoDeleteSeconds = autoDeleteSeconds,
        replyToClientMessageId = replyToClientMessageId,
        replyPreview = replyPreview
    )

    /**
     * The file is referenced by its absolute path, not copied or read here. The caption becomes
     * the message text and may be blank, in which case previewForMessage falls back to the name or
     * an icon.
     */
    suspend fun createOutgoingAttachment(
        groupId: String,
        file: File,
        fileName: String,
        mimeType: String,
        messageType: String,
        caption: String,
        ownFingerprint: String,
        ownDisplayName: String,
        recipientContactIds: List<Long>,
        autoDeleteSeconds: Long = 0L,
        replyToClientMessageId: String? = null,
        replyPreview: String? = null
    ): GroupMessageEntity = createOutgoingInternal(
        groupId = groupId,
        text = caption,
        ownFingerprint = ownFingerprint,
        ownDisplayName = ownDisplayName,
        recipientContactIds = recipientContactIds,
        messageType = messageType,
        attachmentPath = file.absolutePath,
        attachmentName = fileName,
        mimeType = mimeType,
        autoDeleteSeconds = autoDeleteSeconds,
        replyToClientMessageId = replyToClientMessageId,
        replyPreview = replyPreview
    )

    private suspend fun createOutgoingInternal(
        groupId: String,
        text: String,
        ownFingerprint: String,
        ownDisplayName: String,
        recipientContactIds: List<Long>,
        messageType: String,
        attachmentPath: String?,
        attachmentName: String?,
        mimeType: String?,
        autoDeleteSeconds: Long = 0L,
        replyToClientMessageId: String?,
        replyPreview: String?
    ): GroupMessageEntity {
        // One clock reading feeds logicalTimestamp, sentAtMs and the expiry, so the three agree.
        val now = System.currentTimeMillis()
        // The random UUID is the key that recipient rows, the relay cache and receivers'
        // deduplication all use to refer to this message.
        val clientId = UUID.randomUUID().toString()
        val msg = GroupMessageEntity(
            groupId = groupId,
            clientMessageId = clientId,
            senderFingerprint = ownFingerprint,
            senderName = ownDisplayName,
            text = text,
            logicalTimestamp = now,
            sentAtMs = now,
            isMine = true,
            deliveryStatus = "PENDING",
            messageType = messageType,
            attachmentPath = attachmentPath,
            attachmentName = attachmentName,
            mimeType = mimeType,
            replyToClientMessageId = replyToClientMessageId,
            replyPreview = replyPreview,
            expiresAt = expiresAtFromNow(autoDeleteSeconds, now)
        )
        // The message row is written before the recipient rows, which point at it by group and
        // client id.
        messageDao.insertMessage(msg)
        // distinct() keeps a contact listed twice to a single recipient row. An empty list inserts
        // no recipient rows at all.
        for (contactId in recipientContactIds.distinct()) {
            recipientDao.insertRecipient(
                GroupMessageRecipientEntity(
                    groupId = groupId,
                    clientMessageId = clientId,
                    recipientContactId = contactId,
                    status = "PENDING"
                )
            )
        }
        // Cached only after the local rows exist, so a sync request can return this message to
        // other members.
        cacheForRelay(msg)
        return msg
    }

    /**
     * Returns the newly inserted row, the row after an attachment merge, or the unchanged existing
     * row.
     */
    suspend fun receiveIncoming(
        groupId: String,
        clientMessageId: String,
        senderFingerprint: String,
        senderName: String,
        text: String,
        logicalTimestamp: Long,
        ownFingerprint: String,
        messageType: String = "TEXT",
        attachmentPath: String? = null,
        attachmentName: String? = null,
        mimeType: String? = null,
        autoDeleteSeconds: Long = 0L,
        replyToClientMessageId: String? = null,
        replyPreview: String? = null
    ): GroupMessageEntity? {
        // Deduplicates on group plus client id. A repeated delivery inserts nothing new and writes
        // nothing new to the cache.
        val existing = messageDao.getByClientId(groupId, clientMessageId)
        if (existing == null) {
            // Expiry counts from the local receive time, not from the sender's logicalTimestamp.
            val now = System.currentTimeMillis()
            // isMine is true when the sender fingerprint equals ours, as when our own message
            // comes back through another member's sync.
            val msg = GroupMessageEntity(
                groupId = groupId,
                clientMessageId = clientMessageId,
                senderFingerprint = senderFingerprint,
                senderName = senderName,
                text = text,
                logicalTimestamp = logicalTimestamp,
                receivedAtMs = now,
                isMine = senderFingerprint == ownFingerprint,
                deliveryStatus = "DELIVERED",
                messageType = messageType,
                attachmentPath = attachmentPath,
                attachmentName = attachmentName,
                mimeType = mimeType,
                replyToClientMessageId = replyToClientMessageId,
                replyPreview = replyPreview,
                expiresAt = expiresAtFromNow(autoDeleteSeconds, now)
            )
            messageDao.insertMessage(msg)
            // Relayed only on first receipt, since duplicates return above before this point.
            cacheForRelay(msg)
            return msg
        }
        // Merge an inbound attachment into an existing message that has none yet.
        if (attachmentPath != null && existing.attachmentPath.isNullOrBlank()) {
            // Only the attachment fields and type change, while text, timestamps and expiry keep
            // their first stored values. For example, if a text-only copy arrives first and a copy
            // carrying the file path arrives later, the second fills in the attachment. If the
            // existing row already has a non-blank path, the new path is ignored.
            messageDao.updateAttachment(groupId, clientMessageId, attachmentPath, attachmentName, mimeType, messageType)
            // Re-reads the row so the caller sees the merged attachment fields.
            return messageDao.getByClientId(groupId, clientMessageId)
        }
        return existing
    }

    suspend fun getExpiredMessages(now: Long = System.currentTimeMillis()): List<GroupMessageEntity> =
        messageDao.getExpired(now)

    suspend fun deleteMessage(message: GroupMessageEntity) {
        // The attachment file is removed first if it exists, and the boolean result of delete() is
        // ignored, so the row is removed even when the file is not. Recipient rows and relay-cache
        // rows are not touched here.
        message.attachmentPath?.let { path -> File(path).takeIf { it.exists() }?.delete() }
        messageDao.deleteById(message.id)
    }

    /**
     * Non-blank text always wins. Otherwise it uses the attachment name, then a per-type icon. For
     * example, an IMAGE with blank text and a null name yields the camera icon. For an unknown
     * type with no name, the blank text itself is returned.
     */
    fun previewForMessage(message: GroupMessageEntity): String {
        if (message.text.isNotBlank()) return message.text
        return when (message.messageType) {
            "IMAGE" -> message.attachmentName ?: "📷"
            "VIDEO" -> message.attachmentName ?: "🎬"
            "AUDIO", "VOICE" -> message.attachmentName ?: "🎤"
            "FILE" -> message.attachmentName ?: "📎"
            else -> message.attachmentName ?: message.text
        }
    }

    /**
     * The cache copy leaves out attachmentPath, expiry, isMine and delivery status, so no local
     * file path or device-specific state is relayed.
     */
    private suspend fun cacheForRelay(message: GroupMessageEntity) {
        relayCacheDao.insert(
            GroupRelayCacheEntity(
                groupId = message.groupId,
                clientMessageId = message.clientMessageId,
                senderFingerprint = message.senderFingerprint,
                senderName = message.senderName,
                text = message.text,
                logicalTimestamp = message.logicalTimestamp,
                messageType = message.messageType,
                attachmentName = message.attachmentName,
                mimeType = message.mimeType,
                replyToClientMessageId = message.replyToClientMessageId,
                replyPreview = message.replyPreview
            )
        )
    }

    /**
     * Both sources are queried with the same limit, so up to twice that many rows can be merged
     * before trimming.
     */
    suspend fun getMessagesForSync(groupId: String, afterTs: Long, limit: Int): List<GroupMessageEntity> {
        val fromDb = messageDao.getAfterTimestamp(groupId, afterTs, limit)
        val fromCache = relayCacheDao.getAfterTimestamp(groupId, afterTs, limit)
        // Local messages take precedence over relay-cache copies with the same client id.
        val merged = LinkedHashMap<String, GroupMessageEntity>()
        // Database rows go in first, which is what lets the containsKey check below drop cache
        // rows with the same id.
        fromDb.forEach { merged[it.clientMessageId] = it }
        fromCache.forEach { row ->
            if (!merged.containsKey(row.clientMessageId)) {
                // Cache-only rows are rebuilt with just the cached fields, and every other field
                // takes the entity's defaults.
                merged[row.clientMessageId] = GroupMessageEntity(
                    groupId = row.groupId,
                    clientMessageId = row.clientMessageId,
                    senderFingerprint = row.senderFingerprint,
                    senderName = row.senderName,
                    text = row.text,
                    logicalTimestamp = row.logicalTimestamp,
                    messageType = row.messageType,
                    attachmentName = row.attachmentName,
                    mimeType = row.mimeType,
                    replyToClientMessageId = row.replyToClientMessageId,
                    replyPreview = row.replyPreview
                )
            }
        }
        // Sorts by logicalTimestamp with sender fingerprint as tie-breaker, then trims back to
        // limit. For example, with limit 50, 50 database rows plus 30 cache-only rows merge to 80,
        // and the first 50 after sorting are returned.
        return merged.values
            .sortedWith(compareBy({ it.logicalTimestamp }, { it.senderFingerprint }))
            .take(limit)
    }

    suspend fun getPendingDeliveries(now: Long): List<GroupPendingRow> =
        recipientDao.getAllPending(now)

    suspend fun getPendingRecipients(groupId: String, clientMessageId: String, now: Long) =
        recipientDao.getPendingDeliveries(groupId, clientMessageId, now)

    suspend fun markRecipientDelivered(groupId: String, clientMessageId: String, recipientContactId: Long) {
        // Changes only this one recipient's row, not the message's own deliveryStatus. That is set
        // separately through updateOutgoingDelivered.
        recipientDao.updateStatus(groupId, clientMessageId, recipientContactId, "DELIVERED")
    }

    suspend fun markRecipientFailed(groupId: String, clientMessageId: String, recipientContactId: Long, nextRetryAt: Long) {
        // Records the recipient failure and when the next attempt is due, which the pending
        // queries filter by their now argument.
        recipientDao.markRetry(groupId, clientMessageId, recipientContactId, nextRetryAt)
    }

    suspend fun updateOutgoingDelivered(groupId: String, clientMessageId: String) {
        messageDao.updateOutgoingStatus(groupId, clientMessageId, "DELIVERED")
    }

    /**
     * For a member added later, this queues every outgoing message in the group for them. Messages
     * that already have a row for the contact are skipped, so repeated calls add nothing.
     */
    suspend fun backfillRecipientsForMember(groupId: String, contactId: Long) {
        messageDao.getOutgoingClientMessageIds(groupId).forEach { cid ->
            ensureRecipient(groupId, cid, contactId)
        }
    }

    suspend fun ensureRecipientsForAcceptedMembers(
        groupId: String,
        clientMessageId: String,
        acceptedContactIds: List<Long>
    ) {
        // Same per-contact check as the backfill, applied to one message and many contacts.
        acceptedContactIds.forEach { contactId ->
            ensureRecipient(groupId, clientMessageId, contactId)
        }
    }

    private suspend fun ensureRecipient(groupId: String, clientMessageId: String, contactId: Long) {
        // Reads the message's whole recipient list and inserts only when the contact is absent, so
        // the method does not create duplicate rows.
        if (recipientDao.getRecipients(groupId, clientMessageId).any { it.recipientContactId == contactId }) {
            return
        }
        recipientDao.insertRecipient(
            GroupMessageRecipientEntity(
                groupId = groupId,
                clientMessageId = clientMessageId,
                recipientContactId = contactId,
                status = "PENDING"
            )
        )
    }

    /**
     * The default is 7 days, or 604,800,000 ms. The cutoff is now minus maxAgeMs, and cache rows
     * older than that are purged.
     */
    suspend fun purgeOldRelayCache(maxAgeMs: Long = 7 * 24 * 60 * 60 * 1000L) {
        relayCacheDao.purgeOlderThan(System.currentTimeMillis() - maxAgeMs)
    }
}
