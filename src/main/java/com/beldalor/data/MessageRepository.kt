/*
 * Stores chat messages and their attachments in a local database and keeps each message's delivery
 * state current as it is created, sent, acknowledged, read and deleted. Outgoing messages start as
 * PENDING rows with a fresh random client id. The markSending, markSent, markPendingRetry and
 * markFailed methods then move them through the send cycle, and updateOutgoingStatus applies peer
 * acks by client id. Incoming messages are deduplicated on contact id plus client id, so a message
 * that arrives twice keeps one row. Bundles with more than one file keep the message row and a
 * separate attachment table in step, and every delete path removes the files before the rows. The
 * observe methods reshape DAO flows into maps keyed by contact or message for the UI.
 */
package com.beldalor.data

import android.content.Context
import com.beldalor.R
import com.beldalor.data.db.MessageAttachmentDao
import com.beldalor.data.db.MessageAttachmentEntity
import com.beldalor.data.db.MessageDao
import com.beldalor.data.db.MessageEntity
import com.beldalor.data.db.PendingOutboxContactRow
import com.beldalor.network.MessageMeta
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * appContext is used only to resolve string resources for previews, and the two DAOs are reached
 * only through this class's methods.
 */
class MessageRepository(
    private val appContext: Context,
    private val dao: MessageDao,
    private val attachmentDao: MessageAttachmentDao
) {
    /**
     * Lives in memory per repository instance, so a new instance runs purgeStaleOutboxOnce again.
     */
    private var staleQueuePurged = false

    /**
     * A zero or negative TTL means the message never expires, so the result is null. With
     * ttlSeconds 30 and now 1_000, the result is 31_000 ms.
     */
    fun expiresAtFromNow(ttlSeconds: Long, now: Long = System.currentTimeMillis()): Long? {
        return if (ttlSeconds <= 0L) null else now + ttlSeconds * 1000L
    }

    fun observeMessages(contactId: Long): Flow<List<MessageEntity>> = dao.observeForContact(contactId)

    /**
     * associate keeps the last row when two rows share a contact id. A contact with no unread rows
     * is absent from the map rather than mapped to zero.
     */
    fun observeUnreadCountsByContact(): Flow<Map<Long, Int>> {
        return dao.observeUnreadCountsByContact().map { rows ->
            rows.associate { it.contactId to it.count }
        }
    }

    /**
     * Each contact's newest row is turned into display text by previewForMessage, so the resource
     * strings there decide what the contact list shows.
     */
    fun observeLastMessageByContact(): Flow<Map<Long, ContactLastMessageSummary>> {
        return dao.observeLatestPerContact().map { rows ->
            rows.associate { row ->
                row.contactId to ContactLastMessageSummary(
                    preview = previewForMessage(row),
                    timestamp = row.timestamp
                )
            }
        }
    }

    /**
     * groupBy keeps the DAO's row order inside each message's list. That is the order the UI sees
     * unless it sorts by sortOrder itself.
     */
    fun observeAttachmentsForContact(contactId: Long): Flow<Map<Long, List<MessageAttachmentEntity>>> =
        attachmentDao.observeForContact(contactId).map { rows ->
            rows.groupBy { it.messageId }
        }

    suspend fun getAttachmentsForMessage(messageId: Long): List<MessageAttachmentEntity> =
        attachmentDao.getForMessage(messageId)

    /**
     * The returned entity is the inserted one with the row id from insert filled in. It is not
     * re-read, so columns the database fills itself keep their entity defaults here.
     */
    suspend fun createOutgoingText(
        contactId: Long,
        text: String,
        replyToClientMessageId: String? = null,
        replyPreview: String? = null,
        expiresAt: Long? = null
    ): MessageEntity {
        val now = System.currentTimeMillis()
        val message = MessageEntity(
            contactId = contactId,
            text = text,
            isMine = true,
            timestamp = now,
            deliveryStatus = "PENDING",
            messageType = "TEXT",
            clientMessageId = UUID.randomUUID().toString(),
            replyToClientMessageId = replyToClientMessageId,
            replyPreview = replyPreview,
            expiresAt = expiresAt
        )
        val id = dao.insert(message)
        return message.copy(id = id)
    }

    /**
     * With exactly one item, the file is stored inline on the message row and no attachment rows
     * are written. With three items and a blank caption, messageType is BUNDLE, the text is the
     * three-item label, and attachment rows get sortOrder 0, 1 and 2.
     */
    suspend fun createOutgoingBundle(
        contactId: Long,
        items: List<AttachmentItem>,
        caption: String = "",
        replyToClientMessageId: String? = null,
        replyPreview: String? = null,
        expiresAt: Long? = null
    ): MessageEntity {
        // require throws IllegalArgumentException on an empty list before anything is written.
        require(items.isNotEmpty()) { "Bundle wymaga co najmniej jednego załącznika" }
        val messageType = if (items.size == 1) items.first().messageType else "BUNDLE"
        val displayText = caption.ifBlank { bundleLabel(items) }
        val now = System.currentTimeMillis()
        val message = MessageEntity(
            contactId = contactId,
            text = displayText,
            isMine = true,
            timestamp = now,
            deliveryStatus = "PENDING",
            messageType = messageType,
            attachmentPath = if (items.size == 1) items.first().file.absolutePath else null,
            attachmentName = if (items.size == 1) items.first().fileName else null,
            mimeType = if (items.size == 1) items.first().mimeType else null,
            clientMessageId = UUID.randomUUID().toString(),
            replyToClientMessageId = replyToClientMessageId,
            replyPreview = replyPreview,
            expiresAt = expiresAt
        )
        // The message row has to be inserted first, because its generated id is the foreign value
        // every attachment row carries.
        val messageId = dao.insert(message)
        if (items.size > 1) {
            attachmentDao.insertAll(items.mapIndexed { index, item ->
                MessageAttachmentEntity(
                    messageId = messageId,
                    filePath = item.file.absolutePath,
                    fileName = item.fileName,
                    mimeType = item.mimeType,
                    messageType = item.messageType,
                    sortOrder = index
                )
            })
        }
        return message.copy(id = messageId)
    }

    /**
     * A blank caption falls back to displayLabel, so an IMAGE with no caption shows the fixed
     * photo label rather than the file name.
     */
    suspend fun createOutgoingAttachment(
        contactId: Long,
        file: File,
        fileName: String,
        mimeType: String,
        messageType: String,
        caption: String = "",
        replyToClientMessageId: String? = null,
        replyPreview: String? = null,
        expiresAt: Long? = null
    ): MessageEntity {
        val now = System.currentTimeMillis()
        val displayText = caption.ifBlank { displayLabel(fileName, messageType) }
        val message = MessageEntity(
            contactId = contactId,
            text = displayText,
            isMine = true,
            timestamp = now,
            deliveryStatus = "PENDING",
            messageType = messageType,
            attachmentPath = file.absolutePath,
            attachmentName = fileName,
            mimeType = mimeType,
            clientMessageId = UUID.randomUUID().toString(),
            replyToClientMessageId = replyToClientMessageId,
            replyPreview = replyPreview,
            expiresAt = expiresAt
        )
        val id = dao.insert(message)
        return message.copy(id = id)
    }

    /**
     * If a row with this contact and client id already exists, it is returned unchanged, so a
     * resent message neither duplicates nor updates the stored text. New rows are re-read by id so
     * the caller gets what the database stored.
     */
    suspend fun receiveIncomingText(
        contactId: Long,
        text: String,
        clientMessageId: String,
        replyToClientMessageId: String? = null,
        replyPreview: String? = null,
        expiresAt: Long? = null
    ): MessageEntity? {
        val existing = dao.getIncomingByClientId(contactId, clientMessageId).firstOrNull()
        if (existing != null) return existing
        val now = System.currentTimeMillis()
        val message = MessageEntity(
            contactId = contactId,
            text = text,
            isMine = false,
            timestamp = now,
            receivedAtMs = now,
            deliveryStatus = "DELIVERED",
            messageType = "TEXT",
            clientMessageId = clientMessageId,
            replyToClientMessageId = replyToClientMessageId,
            replyPreview = replyPreview,
            expiresAt = expiresAt
        )
        val id = dao.insert(message)
        return dao.getById(id)
    }

    /**
     * Unlike the outgoing version, this does not require items. An empty list gives a BUNDLE row
     * with the caption, or an empty label, and no attachment rows.
     */
    suspend fun receiveIncomingBundle(
        contactId: Long,
        items: List<AttachmentItem>,
        caption: String,
        clientMessageId: String,
        replyToClientMessageId: String? = null,
        replyPreview: String? = null,
        expiresAt: Long? = null
    ): MessageEntity? {
        // A duplicate bundle returns the stored row without checking or replacing its files.
        val existing = dao.getIncomingByClientId(contactId, clientMessageId).firstOrNull()
        if (existing != null) return existing

        val messageType = if (items.size == 1) items.first().messageType else "BUNDLE"
        val first = items.firstOrNull()
        val now = System.currentTimeMillis()
        val displayText = caption.ifBlank { bundleLabel(items) }
        val message = MessageEntity(
            contactId = contactId,
            text = displayText,
            isMine = false,
            timestamp = now,
            receivedAtMs = now,
            deliveryStatus = "DELIVERED",
            messageType = messageType,
            attachmentPath = if (items.size == 1) first?.file?.absolutePath else null,
            attachmentName = if (items.size == 1) first?.fileName else null,
            mimeType = if (items.size == 1) first?.mimeType else null,
            clientMessageId = clientMessageId,
            replyToClientMessageId = replyToClientMessageId,
            replyPreview = replyPreview,
            expiresAt = expiresAt
        )
        val messageId = dao.insert(message)
        if (items.size > 1) {
            attachmentDao.insertAll(items.mapIndexed { index, item ->
                MessageAttachmentEntity(
                    messageId = messageId,
                    filePath = item.file.absolutePath,
                    fileName = item.fileName,
                    mimeType = item.mimeType,
                    messageType = item.messageType,
                    sortOrder = index
                )
            })
        }
        return dao.getById(messageId)
    }

    /**
     * On a duplicate, the row ends up with a usable file: the new file replaces the stored one
     * only when the new file is valid and the stored file is missing or invalid. In every other
     * case the new file is discarded and the existing row is returned. New rows take the same
     * insert-then-reread path as the text variant.
     */
    suspend fun receiveIncomingAttachment(
        contactId: Long,
        file: File,
        fileName: String,
        mimeType: String,
        messageType: String,
        caption: String,
        clientMessageId: String,
        replyToClientMessageId: String? = null,
        replyPreview: String? = null,
        expiresAt: Long? = null
    ): MessageEntity? {
        val existing = dao.getIncomingByClientId(contactId, clientMessageId).firstOrNull()
        if (existing != null) {
            val existingFile = existing.attachmentPath?.let(::File)
            val existingFileValid = existingFile != null &&
                AttachmentStorage.isValidFile(existingFile, existing.mimeType)
            val newFileValid = AttachmentStorage.isValidFile(file, mimeType)
            val shouldReplaceFile = newFileValid && !existingFileValid

            // This condition reduces to !shouldReplaceFile. If the new file is invalid it is
            // always deleted. If both files are valid, the new one is deleted only when its path
            // differs, so a file already saved under the stored path is not removed.
            if (!newFileValid || !shouldReplaceFile) {
                if (!newFileValid) {
                    file.delete()
                } else if (existingFile?.absolutePath != file.absolutePath) {
                    file.delete()
                }
                return existing
            }

            // The update keeps the row id, client id, timestamps and reply fields. A blank caption
            // keeps the old text rather than recomputing a label.
            existingFile?.delete()
            val updated = existing.copy(
                text = caption.ifBlank { existing.text },
                messageType = messageType,
                attachmentPath = file.absolutePath,
                attachmentName = fileName,
                mimeType = mimeType
            )
            dao.update(updated)
            return updated
        }

        val now = System.currentTimeMillis()
        val displayText = caption.ifBlank { displayLabel(fileName, messageType) }
        val message = MessageEntity(
            contactId = contactId,
            text = displayText,
            isMine = false,
            timestamp = now,
            receivedAtMs = now,
            deliveryStatus = "DELIVERED",
            messageType = messageType,
            attachmentPath = file.absolutePath,
            attachmentName = fileName,
            mimeType = mimeType,
            clientMessageId = clientMessageId,
            replyToClientMessageId = replyToClientMessageId,
            replyPreview = replyPreview,
            expiresAt = expiresAt
        )
        val id = dao.insert(message)
        return dao.getById(id)
    }

    /**
     * With a client id this delegates to the deduplicating path without reply or expiry fields.
     * Without one, every call inserts a new row, so a repeated message is stored twice.
     */
    suspend fun saveIncomingText(
        contactId: Long,
        text: String,
        clientMessageId: String? = null
    ): MessageEntity? {
        if (clientMessageId != null) {
            return receiveIncomingText(contactId, text, clientMessageId)
        }
        val now = System.currentTimeMillis()
        val message = MessageEntity(
            contactId = contactId,
            text = text,
            isMine = false,
            timestamp = now,
            receivedAtMs = now,
            deliveryStatus = "DELIVERED",
            messageType = "TEXT"
        )
        val id = dao.insert(message)
        return dao.getById(id)
    }

    /**
     * Same split as saveIncomingText. Only calls that carry a client id get the file-replacement
     * handling of receiveIncomingAttachment.
     */
    suspend fun saveIncomingAttachment(
        contactId: Long,
        file: File,
        fileName: String,
        mimeType: String,
        messageType: String,
        caption: String = "",
        clientMessageId: String? = null
    ): MessageEntity? {
        if (clientMessageId != null) {
            return receiveIncomingAttachment(
                contactId = contactId,
                file = file,
                fileName = fileName,
                mimeType = mimeType,
                messageType = messageType,
                caption = caption,
                clientMessageId = clientMessageId
            )
        }
        val now = System.currentTimeMillis()
        val displayText = caption.ifBlank { displayLabel(fileName, messageType) }
        val message = MessageEntity(
            contactId = contactId,
            text = displayText,
            isMine = false,
            timestamp = now,
            receivedAtMs = now,
            deliveryStatus = "DELIVERED",
            messageType = messageType,
            attachmentPath = file.absolutePath,
            attachmentName = fileName,
            mimeType = mimeType
        )
        val id = dao.insert(message)
        return dao.getById(id)
    }

    /**
     * All four outbox reads call resetStaleSending first, so every queue query runs after that DAO
     * step.
     */
    suspend fun getOutgoingToSend(contactId: Long): List<MessageEntity> {
        dao.resetStaleSending()
        return dao.getOutgoingToSend(contactId)
    }

    suspend fun getContactIdsWithPendingOutbox(): List<Long> {
        dao.resetStaleSending()
        return dao.getContactIdsWithPendingOutbox()
    }

    suspend fun getPendingOutboxContacts(): List<PendingOutboxContactRow> {
        dao.resetStaleSending()
        return dao.getPendingOutboxContacts()
    }

    suspend fun hasPendingOutbox(contactId: Long): Boolean {
        dao.resetStaleSending()
        return dao.hasPendingOutbox(contactId)
    }

    suspend fun getById(id: Long): MessageEntity? = dao.getById(id)

    /**
     * Only deliveryStatus changes; every other field is taken from the caller's copy.
     */
    suspend fun markSending(message: MessageEntity) {
        dao.update(
            message.copy(
                deliveryStatus = "SENDING"
            )
        )
    }

    suspend fun markSent(message: MessageEntity) {
        val now = System.currentTimeMillis()
        // The peer's ack can be stored while the send is still returning; the copy loaded before
        // the send must not turn that DELIVERED or READ back into SENT.
        if (dao.getById(message.id)?.deliveryStatus.let { it == "DELIVERED" || it == "READ" }) return
        // A copy already marked SENT means this call repeats a send, so retryCount goes up by one.
        // sentAtMs keeps its first value: 0 becomes now, while 5_000 stays 5_000.
        val wasRetry = message.deliveryStatus == "SENT"
        dao.update(
            message.copy(
                deliveryStatus = "SENT",
                sentAtMs = message.sentAtMs.takeIf { it > 0L } ?: now,
                retryCount = if (wasRetry) message.retryCount + 1 else message.retryCount
            )
        )
    }

    /**
     * nextRetryAt is an absolute time. With delayMs 30_000 at now 1_000, the message is due at
     * 31_000. The count rises on every call, including the first failure.
     */
    suspend fun markPendingRetry(message: MessageEntity, delayMs: Long) {
        dao.update(
            message.copy(
                deliveryStatus = "PENDING",
                retryCount = message.retryCount + 1,
                nextRetryAt = System.currentTimeMillis() + delayMs
            )
        )
    }

    suspend fun markFailed(message: MessageEntity) {
        dao.update(message.copy(deliveryStatus = "FAILED"))
    }

    /**
     * Only DELIVERED goes through the query that also receives the current time. Every other
     * status, READ included, uses the plain status update.
     */
    suspend fun updateOutgoingStatus(clientMessageId: String, status: String) {
        if (status == "DELIVERED") {
            dao.updateOutgoingDelivered(clientMessageId, status, System.currentTimeMillis())
        } else {
            dao.updateOutgoingStatus(clientMessageId, status)
        }
    }

    suspend fun getUnreadIncoming(contactId: Long): List<MessageEntity> = dao.getUnreadIncoming(contactId)

    suspend fun markReadAckSent(messageId: Long) {
        dao.markReadAckSent(messageId)
    }

    suspend fun markReadAckSentByClientId(clientMessageId: String) {
        dao.markReadAckSentByClientId(clientMessageId)
    }

    suspend fun getContactIdsWithPendingDeliveryAcks(): List<Long> =
        dao.getContactIdsWithPendingDeliveryAcks()

    suspend fun getPendingDeliveryAcksForContact(contactId: Long): List<MessageEntity> =
        dao.getPendingDeliveryAcksForContact(contactId)

    suspend fun markDeliveryAckSent(clientMessageId: String) {
        dao.markDeliveryAckSent(clientMessageId)
    }

    suspend fun markAllIncomingRead(contactId: Long) {
        dao.markAllIncomingRead(contactId)
    }

    /**
     * Within each client-id group, the row with the highest scoreIncoming value survives.
     * maxByOrNull keeps the first row on ties. For a valid 2048-byte image beside a row whose file
     * is missing, the image row stays. Other rows and their files are removed, except a file whose
     * path equals the survivor's, which would still be in use.
     */
    suspend fun deduplicateIncoming(contactId: Long) {
        val messages = dao.getIncomingWithClientId(contactId)
        messages.groupBy { it.clientMessageId }.forEach { (_, group) ->
            if (group.size <= 1) return@forEach
            val best = group.maxByOrNull { scoreIncoming(it) } ?: return@forEach
            group.forEach { candidate ->
                if (candidate.id != best.id) {
                    candidate.attachmentPath?.let { path ->
                        val file = File(path)
                        if (file.absolutePath != best.attachmentPath) file.delete()
                    }
                    dao.deleteById(candidate.id)
                }
            }
        }
    }

    /**
     * A valid existing file scores its byte length, so a complete copy beats a partial one. A text
     * row scores 1, and a row with a missing or invalid file scores 0.
     */
    private fun scoreIncoming(message: MessageEntity): Long {
        val file = message.attachmentPath?.let(::File)
        return when {
            file?.exists() == true && AttachmentStorage.isValidFile(file, message.mimeType) -> file.length()
            message.messageType == "TEXT" -> 1L
            else -> 0L
        }
    }

    /**
     * Labels are built for display. Multi-item bundles show only a count, not file names.
     */
    private fun bundleLabel(items: List<AttachmentItem>): String =
        when (items.size) {
            0 -> ""
            1 -> displayLabel(items.first().fileName, items.first().messageType)
            else -> "${items.size} załączników"
        }

    /**
     * IMAGE and VOICE labels leave out the file name. Unknown types fall back to the bare file
     * name.
     */
    private fun displayLabel(fileName: String, messageType: String): String {
        return when (messageType) {
            "IMAGE" -> "Zdjęcie"
            "VIDEO" -> "Wideo: $fileName"
            "PDF" -> "PDF: $fileName"
            "AUDIO" -> "Audio: $fileName"
            "VOICE" -> "Wiadomość głosowa"
            else -> fileName
        }
    }

    /**
     * The branches are checked in order, so a non-blank TEXT row never reaches the type checks. A
     * 150-character text yields its first 120 characters plus an ellipsis. A blank TEXT row falls
     * through to the later checks.
     */
    fun previewForMessage(message: MessageEntity): String {
        val trimmed = message.text.trim()
        return when {
            message.messageType == "TEXT" && trimmed.isNotEmpty() ->
                trimmed.take(120) + if (trimmed.length > 120) "…" else ""
            MessageType.isImage(message.messageType) -> appContext.getString(R.string.message_preview_image)
            MessageType.isVoice(message.messageType) -> appContext.getString(R.string.message_preview_voice)
            MessageType.isVideo(message.messageType) -> {
                val name = message.attachmentName
                if (name != null) {
                    appContext.getString(R.string.message_preview_video_named, name)
                } else {
                    appContext.getString(R.string.message_preview_video)
                }
            }
            // Bundles use the untrimmed stored text, which holds either the caption or the count
            // label. The resource string is used only when that text is blank.
            message.messageType == "BUNDLE" -> message.text.ifBlank {
                appContext.getString(R.string.message_preview_attachments)
            }
            // Attachment types not matched above prefer the file name and fall back to the message
            // text.
            MessageType.hasAttachment(message.messageType) -> message.attachmentName ?: message.text
            else -> trimmed.ifEmpty { appContext.getString(R.string.message_preview_generic) }
        }
    }

    suspend fun getByClientMessageId(contactId: Long, clientMessageId: String): MessageEntity? =
        dao.getByClientMessageId(contactId, clientMessageId)

    /**
     * Files go first because deleteAttachmentsForMessage reads the attachment rows by message id,
     * and that lookup needs the message still in place.
     */
    suspend fun deleteMessage(message: MessageEntity) {
        deleteAttachmentsForMessage(message)
        dao.deleteById(message.id)
    }

    private suspend fun deleteAttachmentsForMessage(message: MessageEntity) {
        // The inline path covers single-file messages, and the attachment rows cover bundle
        // members. A message can have either or neither.
        message.attachmentPath?.let { File(it).delete() }
        attachmentDao.getForMessage(message.id).forEach { File(it.filePath).delete() }
    }

    /**
     * Returns false when no row matches the contact and client id, so the caller can tell a no-op
     * from a deletion.
     */
    suspend fun deleteByClientMessageId(contactId: Long, clientMessageId: String): Boolean {
        val message = dao.getByClientMessageId(contactId, clientMessageId) ?: return false
        deleteMessage(message)
        return true
    }

    /**
     * The steps run as files, then attachment rows, then messages. The file paths have to be read
     * from both tables before either set of rows is removed.
     */
    suspend fun clearContactHistory(contactId: Long) {
        dao.getAllForContact(contactId).forEach { deleteAttachmentsForMessage(it) }
        attachmentDao.deleteForContact(contactId)
        dao.deleteAllForContact(contactId)
    }

    /**
     * Only the sender's own messages can be retried. For incoming rows the call returns without
     * writing.
     */
    suspend fun retryOutgoingMessage(message: MessageEntity) {
        if (!message.isMine) return
        // Setting nextRetryAt to 0 clears any backoff time left by markPendingRetry, and retryCount
        // to 0 starts the tries afresh, so a message failed by the limit goes out again.
        dao.update(
            message.copy(
                deliveryStatus = "PENDING",
                retryCount = 0,
                nextRetryAt = 0L
            )
        )
    }

    /**
     * Only returns the rows; deleting them and their files is left to the caller, for example
     * through deleteMessage.
     */
    suspend fun getExpiredMessages(): List<MessageEntity> =
        dao.getExpired()

    /** Jednorazowo usuwa z kolejki zablokowane wiadomości wychodzące i oczekujące wiadomości testowe. */
    suspend fun purgeStaleOutboxOnce() {
        // The flag is set before the work starts, so a purge that throws partway is not attempted
        // again by this instance.
        if (staleQueuePurged) return
        staleQueuePurged = true
        // A message can match both queries, and distinctBy stops it being deleted twice. Only rows
        // left in SENDING are stuck: the DAO query also returns the queued outbox, which must stay.
        val stuck = dao.getStuckOutgoing().filter { it.deliveryStatus == "SENDING" } + dao.getDebugTestPending()
        // deleteMessage removes each row's inline file and bundle files as well as the row itself.
        stuck.distinctBy { it.id }.forEach { deleteMessage(it) }
    }

    /**
     * Missing reply fields become empty strings and a missing expiry becomes 0, so a message
     * without expiry is sent with 0.
     */
    fun metaFromEntity(message: MessageEntity): MessageMeta =
        MessageMeta(
            message.replyToClientMessageId.orEmpty(),
            message.replyPreview.orEmpty(),
            message.expiresAt ?: 0L
        )
}
