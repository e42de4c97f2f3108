/*
 * Turns numbered file chunks from one contact into a single verified file packet. Each contact and
 * message pair gets an Assembly, which only chunk 0 can create, backed by a temp file sized up
 * front. Each chunk is written at its index times the payload size, and its index is recorded.
 * Once every index has arrived, the file is read back, its size and SHA-256 are checked, and an
 * IncomingPacket.File2 is built. Both public methods share one lock, and every rejection after an
 * assembly exists deletes its temp file and drops its map entry.
 */
package com.beldalor.messaging

import com.beldalor.network.IncomingPacket
import com.beldalor.util.FileHashUtil
import com.beldalor.util.MeshLog
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Reassembles fragmented FILE2_CHUNK transfers into complete [IncomingPacket.File2] instances.
 */
class FileChunkAssembler(
    private val tempDir: File,
    private val progressTracker: TransferProgressTracker? = null
) {
    /**
     * Carries the metadata from chunk 0 for the whole transfer. receivedChunks holds the distinct
     * indices written so far, so its size is the progress count.
     */
    private data class Assembly(
        val contactId: Long,
        val messageId: String,
        val totalChunks: Int,
        val totalSize: Long,
        val caption: String,
        val fileName: String,
        val mimeType: String,
        val replyToMessageId: String,
        val replyPreview: String,
        val expiresAtMs: Long,
        val fileSha256: ByteArray?,
        val chunkPayloadBytes: Int,
        val tempFile: File,
        val receivedChunks: MutableSet<Int>,
        val createdAtMs: Long
    )

    /**
     * Keyed by assemblyKey. Each read and write here runs under the instance lock.
     */
    private val assemblies = ConcurrentHashMap<String, Assembly>()

    @Synchronized
    fun ingest(contactId: Long, chunk: IncomingPacket.File2Chunk): ChunkIngestResult {
        /**
         * Runs on every call, so abandoned transfers lose their temp files without a separate
         * sweep.
         */
        purgeStaleLocked()

        /**
         * Rejects before any lookup, so bad input never creates or changes an assembly. With
         * totalChunks 4, only indices 0 to 3 pass.
         */
        if (chunk.totalChunks <= 0 || chunk.chunkIndex !in 0 until chunk.totalChunks) {
            MeshLog.w("FILE2_CHUNK invalid indices for ${chunk.messageId}")
            return ChunkIngestResult(false, null, null, 0)
        }
        // Upper bound is 25 MiB.
        if (chunk.totalSize <= 0L || chunk.totalSize > 26214400L) {
            MeshLog.w("FILE2_CHUNK invalid totalSize for ${chunk.messageId}")
            return ChunkIngestResult(false, null, null, 0)
        }

        val key = assemblyKey(contactId, chunk.messageId)
        var assembly = assemblies[key]
        if (assembly == null) {
            // The file name, MIME type, hash and layout come only with chunk 0. Any chunk that
            // arrives before it is refused rather than buffered.
            if (chunk.chunkIndex != 0) {
                MeshLog.w("FILE2_CHUNK missing chunk 0 for ${chunk.messageId}")
                return ChunkIngestResult(false, null, null, 0)
            }
            if (chunk.fileName.isBlank() || chunk.mimeType.isBlank()) {
                MeshLog.w("FILE2_CHUNK missing metadata for ${chunk.messageId}")
                return ChunkIngestResult(false, null, null, 0)
            }

            val tempFile = File(tempDir, "chunk_${contactId}_${chunk.messageId.hashCode()}.part")
            tempFile.parentFile?.mkdirs()
            // Setting the length at the start lets chunks land in any order and makes the file
            // exactly totalSize bytes, which buildCompleted checks.
            RandomAccessFile(tempFile, "rw").use { file ->
                file.setLength(chunk.totalSize)
            }

            assembly = Assembly(
                contactId = contactId,
                messageId = chunk.messageId,
                totalChunks = chunk.totalChunks,
                totalSize = chunk.totalSize,
                caption = chunk.caption,
                fileName = chunk.fileName,
                mimeType = chunk.mimeType,
                replyToMessageId = chunk.replyToMessageId,
                replyPreview = chunk.replyPreview,
                expiresAtMs = chunk.expiresAtMs,
                fileSha256 = chunk.fileSha256,
                chunkPayloadBytes = chunk.chunkPayloadBytes,
                tempFile = tempFile,
                receivedChunks = mutableSetOf(),
                createdAtMs = System.currentTimeMillis()
            )
            assemblies[key] = assembly
        } else if (chunk.chunkIndex == 0) {
            // A second chunk 0 that describes a different layout throws away everything received
            // so far, since earlier offsets may no longer line up.
            if (chunk.totalChunks != assembly.totalChunks || chunk.totalSize != assembly.totalSize ||
                chunk.chunkPayloadBytes != assembly.chunkPayloadBytes
            ) {
                MeshLog.w("FILE2_CHUNK metadata mismatch for ${chunk.messageId}")
                cleanup(assembly)
                assemblies.remove(key)
                return ChunkIngestResult(false, null, null, 0)
            }
        }

        /**
         * A duplicate is acknowledged but never rewritten. If the set is already full, the file is
         * rebuilt from disk.
         */
        if (chunk.chunkIndex in assembly.receivedChunks) {
            MeshLog.i("FILE2_CHUNK duplicate ${chunk.messageId} #${chunk.chunkIndex}")
            return if (assembly.receivedChunks.size < assembly.totalChunks) {
                ChunkIngestResult(true, null, null, assembly.receivedChunks.size)
            } else {
                progressTracker?.clear(contactId, assembly.messageId)
                buildCompleted(assembly)
            }
        }

        /**
         * Every chunk except the last must hold exactly chunkPayloadBytes. With 4096-byte
         * payloads, chunk 3 starts at 12288. With totalSize 14000, a 2000-byte chunk 3 ends at
         * 14288 and is rejected.
         */
        val offset = chunk.chunkIndex.toLong() * assembly.chunkPayloadBytes
        if (offset + chunk.data.size > assembly.totalSize) {
            MeshLog.w("FILE2_CHUNK overflow for ${chunk.messageId} #${chunk.chunkIndex}")
            cleanup(assembly)
            assemblies.remove(key)
            return ChunkIngestResult(false, null, null, 0)
        }

        RandomAccessFile(assembly.tempFile, "rw").use { file ->
            file.seek(offset)
            file.write(chunk.data)
        }
        /**
         * The index is recorded only after the write returns, so a write that throws leaves the
         * chunk counted as missing.
         */
        assembly.receivedChunks.add(chunk.chunkIndex)
        progressTracker?.reportIncoming(
            contactId = contactId,
            messageId = chunk.messageId,
            completedChunks = assembly.receivedChunks.size,
            totalChunks = assembly.totalChunks,
            totalBytes = assembly.totalSize,
            chunkPayloadBytes = assembly.chunkPayloadBytes
        )
        MeshLog.i(
            "FILE2_CHUNK ${chunk.messageId} ${assembly.receivedChunks.size}/${assembly.totalChunks}"
        )

        /**
         * Completion is judged by the count of distinct indices. Because each index is
         * range-checked, reaching totalChunks means each one has arrived.
         */
        if (assembly.receivedChunks.size < assembly.totalChunks) {
            return ChunkIngestResult(true, null, null, assembly.receivedChunks.size)
        }

        /**
         * Progress is cleared before the checks run, so a hash or size failure also clears it.
         */
        progressTracker?.clear(contactId, assembly.messageId)
        return buildCompleted(assembly)
    }

    @Synchronized
    fun purgeStale(maxAgeMs: Long = STALE_MS) {
        purgeStaleLocked(maxAgeMs)
    }

    /**
     * The caller must hold the lock. Age is measured from when chunk 0 created the assembly, not
     * from the last chunk, so a slow transfer can be purged while it is still active.
     */
    private fun purgeStaleLocked(maxAgeMs: Long = STALE_MS) {
        val cutoff = System.currentTimeMillis() - maxAgeMs
        // Collects matches into a list first, then removes them from the map.
        val stale = assemblies.values.filter { it.createdAtMs < cutoff }
        stale.forEach { assembly ->
            cleanup(assembly)
            assemblies.remove(assemblyKey(assembly.contactId, assembly.messageId))
            MeshLog.i("FILE2_CHUNK purged stale ${assembly.messageId}")
        }
    }

    private fun buildCompleted(assembly: Assembly): ChunkIngestResult {
        // Reads the whole file into memory. Because of the 25 MiB cap, this is at most 26214400
        // bytes.
        val data = assembly.tempFile.readBytes().also { bytes ->
            if (bytes.size.toLong() != assembly.totalSize) {
                MeshLog.w("FILE2_CHUNK size mismatch for ${assembly.messageId}")
                cleanup(assembly)
                assemblies.remove(assemblyKey(assembly.contactId, assembly.messageId))
                return ChunkIngestResult(false, null, null, 0)
            }
        }
        val actualSha256 = FileHashUtil.sha256(data)
        // Any mismatch discards the whole transfer. No single chunk is re-requested.
        if (!FileHashUtil.matches(assembly.fileSha256, actualSha256)) {
            MeshLog.w(
                "FILE2_CHUNK hash mismatch for ${assembly.messageId} " +
                    "(size=${data.size}, chunks=${assembly.receivedChunks.size}, " +
                    "expected=${FileHashUtil.toHex(assembly.fileSha256)}, " +
                    "actual=${FileHashUtil.toHex(actualSha256)})"
            )
            cleanup(assembly)
            assemblies.remove(assemblyKey(assembly.contactId, assembly.messageId))
            return ChunkIngestResult(false, null, null, 0)
        }
        val completedPacket = IncomingPacket.File2(
            messageId = assembly.messageId,
            caption = assembly.caption,
            fileName = assembly.fileName,
            mimeType = assembly.mimeType,
            data = data,
            replyToMessageId = assembly.replyToMessageId,
            replyPreview = assembly.replyPreview,
            expiresAtMs = assembly.expiresAtMs
        )
        // The temp file is deleted only after its bytes are in memory. The returned packet does
        // not depend on it.
        cleanup(assembly)
        assemblies.remove(assemblyKey(assembly.contactId, assembly.messageId))
        MeshLog.i("FILE2_CHUNK assembled ${assembly.messageId} (${data.size} bytes)")
        return ChunkIngestResult(true, completedPacket, null, assembly.totalChunks)
    }

    private fun cleanup(assembly: Assembly) {
        // A failed delete is ignored, so cleanup never interrupts a rejection or completion path.
        runCatching { assembly.tempFile.delete() }
    }

    /**
     * Contact 7 with message "m1" gives "7:m1", so equal message ids from different contacts stay
     * separate.
     */
    private fun assemblyKey(contactId: Long, messageId: String): String = "$contactId:$messageId"

    companion object {
        /**
         * Ten minutes in milliseconds.
         */
        private const val STALE_MS = 10 * 60 * 1000L
    }
}
