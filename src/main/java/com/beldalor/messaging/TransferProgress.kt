/*
 * Snapshot of one message transfer; fraction is zero while indeterminate, else byte-based, else
 * chunk-based.
 */
package com.beldalor.messaging

import kotlin.ranges.coerceIn

data class TransferProgress(
    val contactId: Long,
    val messageId: String,
    val direction: TransferDirection,
    val completedChunks: Int,
    val totalChunks: Int,
    val totalBytes: Long = 0L,
    val receivedBytes: Long = 0L,
    val indeterminate: Boolean = false,
) {
    val fraction: Float
        get() = when {
            indeterminate -> 0f
            // Bytes count only once some arrived: 0 of 500 bytes with 2 of 4 chunks yields 0.5.
            totalBytes > 0L && receivedBytes > 0L ->
                (receivedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            totalChunks > 0 -> completedChunks.toFloat() / totalChunks.toFloat()
            else -> 0f
        }
}
