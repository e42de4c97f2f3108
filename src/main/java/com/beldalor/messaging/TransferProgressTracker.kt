/*
 * Keeps live progress for message transfers in a StateFlow map keyed by contact id and message id,
 * so collectors see each change as a new map. The begin methods store an indeterminate entry, the
 * report methods replace it with chunk and byte counts, and the clear methods drop entries. A
 * separate set of contact ids grows on every write and is rebuilt from the map after removals,
 * which keeps activeCount in step with the map. Raw network receive progress sits under a reserved
 * message id beside per-message entries.
 */
package com.beldalor.messaging

import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TransferProgressTracker {
    companion object {
        /** Message id under which raw network receive progress is tracked. */
        const val NETWORK_RECEIVE_MESSAGE_ID = "__network__"

        /**
         * Default payload per incoming chunk that reportIncoming uses to estimate received bytes.
         */
        private const val CHUNK_PAYLOAD_BYTES = 256L * 1024L
    }

    private val _progress = MutableStateFlow<Map<String, TransferProgress>>(emptyMap())
    val progress: StateFlow<Map<String, TransferProgress>> = _progress.asStateFlow()
    private val activeContacts = ConcurrentHashMap.newKeySet<Long>()

    fun beginIncoming(contactId: Long, messageId: String, totalBytes: Long) {
        // Zero of one chunk with indeterminate set keeps fraction at zero until a report arrives.
        update(contactId, messageId, TransferDirection.INCOMING, 0, 1, totalBytes, 0, indeterminate = true)
    }

    fun beginOutgoing(contactId: Long, messageId: String, totalBytes: Long) {
        update(contactId, messageId, TransferDirection.OUTGOING, 0, 1, totalBytes, 0, indeterminate = true)
    }

    fun reportOutgoing(
        contactId: Long,
        messageId: String,
        completedChunks: Int,
        totalChunks: Int,
        totalBytes: Long = 0L,
        sentBytes: Long = 0L,
    ) {
        // A non-positive chunk total is ignored, so the previous entry stays.
        if (totalChunks <= 0) return
        update(
            contactId,
            messageId,
            TransferDirection.OUTGOING,
            completedChunks,
            totalChunks,
            totalBytes,
            sentBytes,
            indeterminate = false,
        )
    }

    fun reportIncoming(
        contactId: Long,
        messageId: String,
        completedChunks: Int,
        totalChunks: Int,
        totalBytes: Long = 0L,
        chunkPayloadBytes: Int = CHUNK_PAYLOAD_BYTES.toInt(),
    ) {
        if (totalChunks <= 0) return
        // Example: 3 chunks of 262144 bytes against a 500000-byte total caps at 500000; without a
        // total no bytes are kept and fraction uses chunks.
        val received = if (totalBytes > 0L) {
            minOf(totalBytes, completedChunks.toLong() * chunkPayloadBytes)
        } else {
            0L
        }
        update(
            contactId,
            messageId,
            TransferDirection.INCOMING,
            completedChunks,
            totalChunks,
            totalBytes,
            received,
            indeterminate = false,
        )
    }

    /** Reports raw network receive progress for a contact. */
    fun reportIncomingNetwork(contactId: Long, receivedBytes: Long, packetBytes: Long) {
        // Received bytes are clamped into 0..packetBytes.
        if (packetBytes <= 0L) return
        update(
            contactId,
            NETWORK_RECEIVE_MESSAGE_ID,
            TransferDirection.INCOMING,
            0,
            1,
            packetBytes,
            receivedBytes.coerceIn(0L, packetBytes),
            indeterminate = false,
        )
    }

    fun clearNetworkReceive(contactId: Long) {
        clear(contactId, NETWORK_RECEIVE_MESSAGE_ID)
    }

    fun clear(contactId: Long, messageId: String) {
        val key = progressKey(contactId, messageId)
        // Removing an absent key leaves the map unchanged.
        _progress.update { current -> current - key }
        recomputeActiveContacts()
    }

    fun clearForContact(contactId: Long) {
        // The trailing colon stops contact 12 from clearing entries of contact 123.
        _progress.update { current ->
            current.filterKeys { key -> !key.startsWith("$contactId:") }
        }
        recomputeActiveContacts()
    }

    fun clearAll() {
        _progress.value = emptyMap()
        activeContacts.clear()
    }

    /** Removes all outgoing transfers; incoming entries stay. */
    fun clearOutgoingTransfers() {
        _progress.update { current ->
            current.filterValues { progress ->
                progress.direction != TransferDirection.OUTGOING
            }
        }
        recomputeActiveContacts()
    }

    /**
     * With several outgoing entries, the first in the map's iteration order is returned.
     */
    fun outgoingForContact(contactId: Long): TransferProgress? =
        _progress.value.values.firstOrNull {
            it.contactId == contactId && it.direction == TransferDirection.OUTGOING
        }

    /** Contact of the first active outgoing transfer in any chat. */
    fun activeOutgoingTransferContactId(): Long? =
        _progress.value.values.firstOrNull { it.direction == TransferDirection.OUTGOING }?.contactId

    fun activeCount(): Int = activeContacts.size

    /**
     * Counts any entry, network receive entries included, unlike activeCount which counts distinct
     * contacts.
     */
    fun hasActiveTransfer(): Boolean = _progress.value.isNotEmpty()

    private fun update(
        contactId: Long,
        messageId: String,
        direction: TransferDirection,
        completedChunks: Int,
        totalChunks: Int,
        totalBytes: Long,
        receivedBytes: Long,
        indeterminate: Boolean,
    ) {
        val key = progressKey(contactId, messageId)
        // completedChunks is capped at totalChunks, itself raised to at least 1, so 5 of 3 becomes
        // 3 of 3.
        _progress.update { current ->
            current + (key to TransferProgress(
                contactId = contactId,
                messageId = messageId,
                direction = direction,
                completedChunks = completedChunks.coerceAtMost(totalChunks.coerceAtLeast(1)),
                totalChunks = totalChunks.coerceAtLeast(1),
                totalBytes = totalBytes,
                receivedBytes = receivedBytes,
                indeterminate = indeterminate,
            ))
        }
        activeContacts.add(contactId)
    }

    private fun recomputeActiveContacts() {
        // Cleared then refilled from the current map so contacts with no remaining entry drop out.
        activeContacts.clear()
        _progress.value.values.forEach { activeContacts.add(it.contactId) }
    }

    private fun progressKey(contactId: Long, messageId: String) =
        "$contactId:$messageId"
}
