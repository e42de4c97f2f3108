package com.beldalor.network

/** Message entry used in group sync. */
data class GroupSyncEntry(
    val messageId: String,
    val senderFingerprint: String,
    val senderName: String,
    val logicalTimestamp: Long,
    val content: String,
    val messageType: String = "TEXT",
    val attachmentName: String? = null,
    val mimeType: String? = null,
    val replyToMessageId: String? = null,
    val replyPreview: String? = null
)
