/*
 * Counts this chat's own messages still in PENDING, SENDING or SENT and publishes that number as
 * pendingQueueCount.
 */
package com.beldalor.ui

import com.beldalor.data.db.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PendingCountCollector(private val vm: ChatViewModel) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(messages: List<MessageEntity>) {
        // Queue metric: mine and not yet recipient DELIVERED. Never count
        // incoming or DELIVERED.
        val pendingCount = messages.count {
            it.isMine && (
                it.deliveryStatus == "PENDING" ||
                    it.deliveryStatus == "SENDING" ||
                    it.deliveryStatus == "SENT"
                )
        }
        // Each emission replaces the count outright, so an empty list sets it to zero.
        vm._state.update { it.copy(pendingQueueCount = pendingCount) }
    }
}
