/*
 * Encodes a caption, file list and metadata into one bundle packet and sends it over the
 * transport, returning false rather than throwing when encoding or sending fails.
 */
package com.beldalor.network

import com.beldalor.util.MeshLog

internal class Bundle2Sender(
    private val messageId: String,
    private val caption: String,
    private val files: List<BundleFileEntry>,
    private val meta: MessageMeta,
    private val transport: LanTransport,
) {
    suspend fun run(): Boolean {
        return try {
            val packet = PacketCodec.encodeBundle2(messageId, caption, files, meta)
            // An encoded packet over this byte limit is logged and dropped without being sent.
            if (packet.size > 26214404) {
                MeshLog.w("Bundle too large: ${packet.size}")
                false
            } else {
                transport.sendRaw(packet)
            }
        } catch (e: Exception) {
            MeshLog.e("encodeBundle2 failed", e)
            false
        }
    }
}
