/*
 * Stores one row per recipient of a group message, keyed by group, message and contact. Deleting
 * the parent GroupMessageEntity row cascades to its recipient rows. The defaults start each
 * recipient as PENDING with zero retries and nextRetryAt 0, so a new recipient is due immediately.
 */
package com.beldalor.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(
    tableName = "group_message_recipients",
    primaryKeys = ["groupId", "clientMessageId", "recipientContactId"],
    foreignKeys = [
        ForeignKey(
            entity = GroupMessageEntity::class,
            parentColumns = ["groupId", "clientMessageId"],
            childColumns = ["groupId", "clientMessageId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("groupId")],
)
data class GroupMessageRecipientEntity(
    val groupId: String,
    val clientMessageId: String,
    val recipientContactId: Long,
    val status: String = "PENDING",
    val retryCount: Int = 0,
    val nextRetryAt: Long = 0,
)
