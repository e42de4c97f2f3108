/*
 * Reports whether a chunk was accepted, any assembled file or group file, and the chunk count.
 */
package com.beldalor.messaging

import com.beldalor.network.IncomingPacket

data class ChunkIngestResult(
    val accepted: Boolean,
    val assembled: IncomingPacket.File2? = null,
    val assembledGroupFile: IncomingPacket.GroupFile2? = null,
    val receivedChunks: Int = 0,
)
