package com.beldalor.data.db

import androidx.annotation.Keep
import androidx.room.Entity

/**
 * Cached group message kept for relay to peers.
 *
 * Entries newer than a given logical timestamp can be replayed per group,
 * and entries are purged by their [cachedAt] time.
 */
@Entity(
    tableName = "group_relay_cache",
    primaryKeys = ["groupId", "clientMessageId"],
    indices = [
        androidx.room.Index("groupId"),
        androidx.room.Index("logicalTimestamp"),
        androidx.room.Index("cachedAt"),
    ]
)
// replyToClientMessageId / replyPreview are stored so replayed messages keep their reply context.
@Keep
data class GroupRelayCacheEntity(
    val groupId: String,
    val clientMessageId: String,
    val senderFingerprint: String,
    val senderName: String,
    val text: String,
    val logicalTimestamp: Long,
    val cachedAt: Long = System.currentTimeMillis(),
    // Message type and attachment fields
    val messageType: String = "TEXT",
    val attachmentName: String? = null,
    val mimeType: String? = null,
    // Reply context
    val replyToClientMessageId: String? = null,
    val replyPreview: String? = null,
)
