package com.beldalor.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One file of a BUNDLE message; deleting the message cascades to its rows.
 */
@Entity(
    tableName = "message_attachments",
    foreignKeys = [
        ForeignKey(
            entity = MessageEntity::class,
            parentColumns = ["id"],
            childColumns = ["messageId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("messageId")],
)
data class MessageAttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val messageId: Long,
    val filePath: String,
    val fileName: String,
    val mimeType: String,
    val messageType: String,
    /** Position of the file within its bundle, starting at 0. */
    val sortOrder: Int,
)
