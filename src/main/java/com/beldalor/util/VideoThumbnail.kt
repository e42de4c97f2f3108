/*
 * Reads a preview frame and the duration from a local video file, returning null or 0 on any
 * failure.
 */
package com.beldalor.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

object VideoThumbnail {
    fun loadBitmap(path: String): Bitmap? =
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                // Takes the sync frame nearest the start, so the frame may not be exactly at time
                // zero.
                retriever.getFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            } finally {
                // In finally, so the retriever is released even when reading throws.
                retriever.release()
            }
        }.getOrNull()

    /**
     * Missing or non-numeric duration metadata, or any failure, yields 0.
     */
    fun durationMs(path: String): Long =
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
            } finally {
                retriever.release()
            }
        }.getOrNull() ?: 0L
}
