/*
 * Holds reply and expiry details, each field with its own default.
 */
package com.beldalor.network

data class MessageMeta(
    val replyToMessageId: String = "",
    val replyPreview: String = "",
    val expiresAtMs: Long = 0L,
)
