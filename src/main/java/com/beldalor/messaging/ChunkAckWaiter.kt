/*
 * Lets a sender suspend until a given chunk of a message is acknowledged. await registers a
 * deferred in a shared concurrent map and always removes it on return; complete resolves it with
 * true, while the cancel methods resolve matching entries with false so their waiters return at
 * once.
 */
package com.beldalor.messaging

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class ChunkAckWaiter {
    private val waiters = ConcurrentHashMap<Key, CompletableDeferred<Boolean>>()

    suspend fun await(messageId: String, chunkIndex: Int, timeoutMs: Long): Boolean {
        val key = Key(messageId, chunkIndex)
        val deferred = CompletableDeferred<Boolean>()
        waiters[key] = deferred
        return try {
            // A timeout yields null, which does not equal true, so a timed-out wait returns false.
            withTimeoutOrNull(timeoutMs) { deferred.await() } == true
        } finally {
            waiters.remove(key)
        }
    }

    fun complete(messageId: String, chunkIndex: Int) {
        waiters.remove(Key(messageId, chunkIndex))?.complete(true)
    }

    fun cancelForMessage(messageId: String) {
        val keysToRemove = waiters.keys.filter { it.messageId == messageId }
        for (key in keysToRemove) {
            waiters.remove(key)?.complete(false)
        }
    }

    fun cancelAll() {
        for (key in waiters.keys.toList()) {
            waiters.remove(key)?.complete(false)
        }
    }

    private data class Key(
        val messageId: String,
        val chunkIndex: Int,
    )
}
