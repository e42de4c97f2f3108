/*
 * Describes a saved attachment: its file, display name, MIME type and message type.
 */
package com.beldalor.data

import java.io.File

data class StoredAttachment(
    val file: File,
    val fileName: String,
    val mimeType: String,
    val messageType: String
)
