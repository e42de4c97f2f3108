/*
 * Pairs a reply preview and isMine flag with a nullable clientMessageId.
 */
package com.beldalor.ui

data class ReplyTarget(
    val clientMessageId: String?,
    val preview: String,
    val isMine: Boolean
)
