package com.beldalor.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One 1:1 message. The field order is the column order that MessageDao_Impl binds and reads
 * positionally. deliveryStatus and messageType hold upper-case names (PENDING, SENT, TEXT, …).
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(
            entity = ContactEntity::class,
            parentColumns = ["id"],
            childColumns = ["contactId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("contactId"), Index("clientMessageId")],
)
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contactId: Long,
    val text: String,
    val isMine: Boolean,
    /** Creation time; lists and the outbox order by it. */
    val timestamp: Long,
    val sentAtMs: Long = 0,
    val receivedAtMs: Long = 0,
    val messageType: String = "TEXT",
    val attachmentPath: String? = null,
    val attachmentName: String? = null,
    val mimeType: String? = null,
    val clientMessageId: String? = null,
    val deliveryStatus: String,
    val deliveryAckSent: Boolean = false,
    val readAckSent: Boolean = false,
    val retryCount: Int = 0,
    val nextRetryAt: Long = 0,
    val replyToClientMessageId: String? = null,
    val replyPreview: String? = null,
    val expiresAt: Long? = null,
)
