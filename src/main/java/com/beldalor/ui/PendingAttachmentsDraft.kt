/*
 * Bundles attachments awaiting send with one shared caption, empty by default.
 */
package com.beldalor.ui

data class PendingAttachmentsDraft(
    val items: List<PendingAttachment>,
    val caption: String = ""
)
