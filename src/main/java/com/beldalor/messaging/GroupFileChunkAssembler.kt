/*
 * Reassembles chunked group file transfers into one complete group file packet. Each ingest call
 * checks a chunk, then finds or opens an in-progress assembly keyed by group and message id. It
 * writes the chunk's bytes into a preallocated temp file at chunk index times payload size and
 * records the index. Once every index is present, the file is read back, checked against the
 * declared size and SHA-256, and turned into a GroupFile2, and the temp file is deleted.
 * Assemblies live in one shared map; ingest and purgeStale lock on the instance, and every ingest
 * first drops assemblies older than the stale cutoff.
 */
package com.beldalor.messaging

import com.beldalor.network.IncomingPacket
import com.beldalor.util.FileHashUtil
import com.beldalor.util.MeshLog
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Reassembles [IncomingPacket.GroupFile2Chunk] into a single [IncomingPacket.GroupFile2].
 */
class GroupFileChunkAssembler(
    private val tempDir: File,
) {
    /**
     * Metadata is fixed from chunk 0; later chunks contribute only their index and data.
     * receivedChunks holds distinct indices, so a resent chunk never counts twice toward
     * totalChunks.
     */
    private data class Assembly(
        val groupId: String,
        val messageId: String,
        val senderFingerprint: String,
        val senderName: String,
        val logicalTimestamp: Long,
        val totalChunks: Int,
        val totalSize: Long,
        val caption: String,
        val fileName: String,
        val mimeType: String,
        val replyToMessageId: String?,
        val replyPreview: String?,
        val fileSha256: ByteArray?,
        val chunkPayloadBytes: Int,
        val tempFile: File,
        val receivedChunks: MutableSet<Int>,
        val createdAtMs: Long,
    )

    /**
     * Entries are removed on successful completion, on any rejection after creation, or when
     * purged as stale.
     */
    private val assemblies = ConcurrentHashMap<String, Assembly>()

    @Synchronized
    fun ingest(chunk: IncomingPacket.GroupFile2Chunk): ChunkIngestResult {
        purgeStaleLocked()

        /**
         * Rejects an index outside 0 until totalChunks, so index 5 with totalChunks 5 is refused,
         * as is any chunk declaring zero chunks.
         */
        if (chunk.totalChunks <= 0 || chunk.chunkIndex !in 0 until chunk.totalChunks) {
            MeshLog.w("GROUP_FILE2_CHUNK invalid indices for ${chunk.messageId}")
            return ChunkIngestResult(accepted = false)
        }
        // Upper bound of 25 MiB for a reassembled group file
        if (chunk.totalSize <= 0 || chunk.totalSize > 26214400L) {
            MeshLog.w("GROUP_FILE2_CHUNK invalid totalSize for ${chunk.messageId}")
            return ChunkIngestResult(accepted = false)
        }

        val key = assemblyKey(chunk.groupId, chunk.messageId)
        var assembly = assemblies[key]

        if (assembly == null) {
            // Only chunk 0 may open an assembly because it carries the name, type and layout; a
            // later chunk arriving first is dropped and reported as not accepted.
            if (chunk.chunkIndex != 0) {
                MeshLog.w("GROUP_FILE2_CHUNK missing chunk 0 for ${chunk.messageId}")
                return ChunkIngestResult(accepted = false)
            }
            if (chunk.fileName.isBlank() || chunk.mimeType.isBlank()) {
                MeshLog.w("GROUP_FILE2_CHUNK missing metadata for ${chunk.messageId}")
                return ChunkIngestResult(accepted = false)
            }

            // The name is built from the string hash codes of both ids, not from the ids
            // themselves.
            val tempFile = File(
                tempDir,
                "gchunk_${chunk.groupId.hashCode()}_${chunk.messageId.hashCode()}.part",
            )
            tempFile.parentFile?.mkdirs()
            // Sizing the file to the full declared length up front lets chunks land at any offset
            // in any order.
            RandomAccessFile(tempFile, "rw").use { it.setLength(chunk.totalSize) }

            assembly = Assembly(
                groupId = chunk.groupId,
                messageId = chunk.messageId,
                senderFingerprint = chunk.senderFingerprint,
                senderName = chunk.senderName,
                logicalTimestamp = chunk.logicalTimestamp,
                totalChunks = chunk.totalChunks,
                totalSize = chunk.totalSize,
                caption = chunk.caption,
                fileName = chunk.fileName,
                mimeType = chunk.mimeType,
                replyToMessageId = chunk.replyToMessageId,
                replyPreview = chunk.replyPreview,
                fileSha256 = chunk.fileSha256,
                chunkPayloadBytes = chunk.chunkPayloadBytes,
                tempFile = tempFile,
                receivedChunks = mutableSetOf(),
                createdAtMs = System.currentTimeMillis(),
            )
            assemblies[key] = assembly
        } else if (chunk.chunkIndex == 0) {
            // A repeated chunk 0 must agree on layout; any difference discards the whole assembly
            // and its temp file.
            if (chunk.totalChunks != assembly.totalChunks ||
                chunk.totalSize != assembly.totalSize ||
                chunk.chunkPayloadBytes != assembly.chunkPayloadBytes
            ) {
                MeshLog.w("GROUP_FILE2_CHUNK metadata mismatch for ${chunk.messageId}")
                cleanup(assembly)
                assemblies.remove(key)
                return ChunkIngestResult(accepted = false)
            }
        }

        /**
         * Duplicates are still reported as accepted, but their data is not rewritten.
         */
        if (chunk.chunkIndex in assembly.receivedChunks) {
            MeshLog.i("GROUP_FILE2_CHUNK duplicate ${chunk.messageId} #${chunk.chunkIndex}")
        } else {
            // With chunkPayloadBytes 4096 and index 3, the offset is 12288; a 5000-byte chunk
            // there needs a totalSize of at least 17288, or the assembly is dropped.
            val offset = chunk.chunkIndex.toLong() * assembly.chunkPayloadBytes
            if (offset + chunk.data.size > assembly.totalSize) {
                MeshLog.w("GROUP_FILE2_CHUNK overflow for ${chunk.messageId} #${chunk.chunkIndex}")
                cleanup(assembly)
                assemblies.remove(key)
                return ChunkIngestResult(accepted = false)
            }

            RandomAccessFile(assembly.tempFile, "rw").use { raf ->
                raf.seek(offset)
                raf.write(chunk.data)
            }
            assembly.receivedChunks.add(chunk.chunkIndex)
            MeshLog.i(
                "GROUP_FILE2_CHUNK ${chunk.messageId} " +
                    "${assembly.receivedChunks.size}/${assembly.totalChunks}",
            )
        }

        /**
         * Partial progress returns accepted with no completed packet and the count of distinct
         * chunks so far.
         */
        if (assembly.receivedChunks.size < assembly.totalChunks) {
            return ChunkIngestResult(
                true,
                null,
                null,
                assembly.receivedChunks.size,
            )
        }

        /**
         * Completion is judged by the count of indices, not by bytes written, so the whole file is
         * read into memory and its length is compared with totalSize.
         */
        val finalBytes = assembly.tempFile.readBytes()
        if (finalBytes.size.toLong() != assembly.totalSize) {
            MeshLog.w("GROUP_FILE2_CHUNK size mismatch for ${assembly.messageId}")
            cleanup(assembly)
            assemblies.remove(key)
            return ChunkIngestResult(accepted = false)
        }

        val actualHash = FileHashUtil.sha256(finalBytes)
        /**
         * A hash mismatch throws away every received chunk; the sender must restart from chunk 0.
         */
        if (!FileHashUtil.matches(assembly.fileSha256, actualHash)) {
            MeshLog.w("GROUP_FILE2_CHUNK hash mismatch for ${assembly.messageId}")
            cleanup(assembly)
            assemblies.remove(key)
            return ChunkIngestResult(accepted = false)
        }

        /**
         * The hash, chunk count and payload size stay behind; only the message metadata and the
         * bytes are carried forward.
         */
        val completed = IncomingPacket.GroupFile2(
            groupId = assembly.groupId,
            messageId = assembly.messageId,
            senderFingerprint = assembly.senderFingerprint,
            senderName = assembly.senderName,
            logicalTimestamp = assembly.logicalTimestamp,
            caption = assembly.caption,
            fileName = assembly.fileName,
            mimeType = assembly.mimeType,
            data = finalBytes,
            replyToMessageId = assembly.replyToMessageId,
            replyPreview = assembly.replyPreview,
        )
        cleanup(assembly)
        assemblies.remove(key)
        MeshLog.i("GROUP_FILE2_CHUNK assembled ${assembly.messageId} (${finalBytes.size} bytes)")
        return ChunkIngestResult(
            true,
            null,
            completed,
            assembly.totalChunks,
        )
    }

    @Synchronized
    fun purgeStale(maxAgeMs: Long = STALE_MS) {
        purgeStaleLocked(maxAgeMs)
    }

    /**
     * The caller must hold the instance lock. Age counts from when the assembly was created, so a
     * transfer still receiving chunks is purged once it passes the cutoff.
     */
    private fun purgeStaleLocked(maxAgeMs: Long = STALE_MS) {
        val cutoff = System.currentTimeMillis() - maxAgeMs
        // Copying the stale entries into a list first keeps the removals below off the collection
        // being filtered.
        val stale = assemblies.values.filter { it.createdAtMs < cutoff }
        stale.forEach { assembly ->
            cleanup(assembly)
            assemblies.remove(assemblyKey(assembly.groupId, assembly.messageId))
        }
    }

    private fun cleanup(assembly: Assembly) {
        // Delete failures are swallowed, and callers still remove the map entry.
        runCatching { assembly.tempFile.delete() }
    }

    private fun assemblyKey(groupId: String, messageId: String): String =
        "$groupId:$messageId"

    companion object {
        private const val STALE_MS = 10 * 60_000L
    }
}
