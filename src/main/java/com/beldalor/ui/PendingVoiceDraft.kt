/*
 * Groups a voice file with its name, MIME type and duration.
 */
package com.beldalor.ui

import java.io.File

data class PendingVoiceDraft(
    val file: File,
    val fileName: String,
    val mimeType: String,
    val durationMs: Int
)
