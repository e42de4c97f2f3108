/*
 * Sends a file to a contact, choosing by size between a single packet with progress tracking and
 * the transport's chunked path.
 */
package com.beldalor.network

import com.beldalor.util.MeshLog

internal class File2Sender(
    private val data: ByteArray,
    private val transport: LanTransport,
    private val contactId: Long,
    private val messageId: String,
    private val caption: String,
    private val fileName: String,
    private val mimeType: String,
    private val meta: MessageMeta,
) {
    suspend fun run(): Boolean {
        // Files over this byte limit are refused before any tracking starts.
        if (data.size > 26214400) {
            MeshLog.w("File too large: ${data.size}")
            return false
        }
        // For example, 100000 bytes fits here and goes as one packet, while 200000 bytes takes the
        // chunked path.
        if (data.size <= 131072) {
            transport.transferProgressTracker?.beginOutgoing(contactId, messageId, data.size.toLong())
            return try {
                val packet = PacketCodec.encodeFile2(messageId, caption, fileName, mimeType, data, meta)
                transport.sendRaw(packet)
            } catch (e: Throwable) {
                // Tracking is cleared before the rethrow on failure, and by the also block after a
                // successful send.
                transport.transferProgressTracker?.clear(contactId, messageId)
                throw e
            }.also {
                transport.transferProgressTracker?.clear(contactId, messageId)
            }
        }
        return transport.sendFile2Chunked(messageId, caption, fileName, mimeType, data, meta, contactId)
    }
}
