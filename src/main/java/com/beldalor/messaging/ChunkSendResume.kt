/*
 * Keeps a process-wide map from message id to the chunk index a send should resume from; ids with
 * no entry start at zero.
 */
package com.beldalor.messaging

import java.util.concurrent.ConcurrentHashMap

object ChunkSendResume {
    private val nextChunkIndex = ConcurrentHashMap<String, Int>()

    fun nextIndex(messageId: String): Int = nextChunkIndex[messageId] ?: 0

    fun markCompleted(messageId: String, nextIndex: Int) {
        // A non-positive index drops the entry, which nextIndex then reads as zero.
        if (nextIndex <= 0) {
            nextChunkIndex.remove(messageId)
        } else {
            nextChunkIndex[messageId] = nextIndex
        }
    }

    fun markFailed(messageId: String, failedIndex: Int) {
        nextChunkIndex[messageId] = failedIndex
    }

    fun clear(messageId: String) {
        nextChunkIndex.remove(messageId)
    }
}
