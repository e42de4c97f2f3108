/*
 * Stores each group chat message as a Room row, where groupId plus clientMessageId names the
 * message, the same pair the recipient table uses to track delivery to each member.
 */
package com.beldalor.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes a second row with the same groupId and clientMessageId a conflict on
 * insert.
 */
@Entity(
    tableName = "group_messages",
    indices = [Index(value = ["groupId", "clientMessageId"], unique = true)]
)
/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
data class GroupMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val groupId: String,
    val clientMessageId: String,
    val senderFingerprint: String,
    val senderName: String,
    val text: String,
    val logicalTimestamp: Long,
    val sentAtMs: Long = 0,
    val receivedAtMs: Long = 0,
    val isMine: Boolean = false,
    val deliveryStatus: String = "DELIVERED",
    val messageType: String = "TEXT",
    val attachmentPath: String? = null,
    val attachmentName: String? = null,
    val mimeType: String? = null,
    val replyToClientMessageId: String? = null,
    val replyPreview: String? = null,
    val expiresAt: Long? = null,
)
