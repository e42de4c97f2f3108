/*
 * Bundles an attachment file with its name, MIME type and message type.
 */
package com.beldalor.data

import java.io.File

data class AttachmentItem(
    val file: File,
    val fileName: String,
    val mimeType: String,
    val messageType: String
)
