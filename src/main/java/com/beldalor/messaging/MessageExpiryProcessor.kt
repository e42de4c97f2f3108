/*
 * Removes expired one-to-one and group messages from their repositories. start launches a loop in
 * the given scope that waits 30 seconds and then sweeps, repeating until the scope is cancelled.
 * runExpirySweep can also be called directly for an immediate sweep.
 */
package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessageExpiryProcessor(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope
) {
    private val checkIntervalMs = 30_000L

    fun start() {
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first sweep runs 30 seconds after start rather
                // than at once.
                delay(checkIntervalMs)
                runExpirySweep()
            }
        }
    }

    suspend fun runExpirySweep() {
        val now = System.currentTimeMillis()
        // Only the group query is given the sweep's timestamp; this query takes no time argument.
        val expired1to1 = app.messageRepository.getExpiredMessages()
        if (expired1to1.isNotEmpty()) {
            MeshLog.i("Auto-delete: removing ${expired1to1.size} expired 1:1 message(s)")
            for (msg in expired1to1) {
                val clientId = msg.clientMessageId
                // Own messages are also retracted on the peer while connected
                if (msg.isMine && clientId != null && app.transport.isConnected.value) {
                    app.transport.sendDelete(clientId, 1)
                }
                // The local copy is deleted whether or not a retraction was sent.
                app.messageRepository.deleteMessage(msg)
            }
        }

        val expiredGroup = app.groupMessageRepository.getExpiredMessages(now)
        if (expiredGroup.isNotEmpty()) {
            MeshLog.i("Auto-delete: removing ${expiredGroup.size} expired group message(s)")
            for (msg in expiredGroup) {
                app.groupMessageRepository.deleteMessage(msg)
            }
        }
    }
}
