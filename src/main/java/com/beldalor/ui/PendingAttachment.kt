/*
 * Bundles a file waiting to be sent with its name and type labels.
 */
package com.beldalor.ui

import java.io.File

data class PendingAttachment(
    val file: File,
    val fileName: String,
    val mimeType: String,
    val messageType: String
)
