/*
 * Reads an audio file's duration with MediaMetadataRetriever and formats milliseconds as minutes
 * and zero-padded seconds.
 */
package com.beldalor.util

import android.media.MediaMetadataRetriever

object AudioUtils {
    fun durationMs(path: String): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // Missing or non-numeric metadata, or any exception, gives 0, and the retriever is
            // released in every case.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.toInt()
                ?: 0
        } catch (_: Exception) {
            0
        } finally {
            retriever.release()
        }
    }

    fun formatDuration(ms: Int): String {
        // For example, 125000 ms gives 125 s, which formats as "2:05".
        val totalSec = (ms / 1000).coerceAtLeast(0)
        val min = totalSec / 60
        val sec = totalSec % 60
        return "%d:%02d".format(min, sec)
    }
}
