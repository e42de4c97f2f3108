/*
 * Reads one packet from the input stream and forwards its progress to the transport tracker.
 */
package com.beldalor.network

import java.io.InputStream

internal class ReadLoopPayload(
    private val input: InputStream?,
    private val contactId: Long?,
    private val transport: LanTransport,
) {
    suspend fun run(): ByteArray? = PacketCodec.readPacket(input!!) { done, total ->
        if (contactId != null && total >= 32768) {
            transport.transferProgressTracker?.reportIncomingNetwork(contactId, done.toLong(), total.toLong())
        }
    }
}
