/*
 * Models each kind of inbound packet as one sealed hierarchy, so a `when` expression over
 * IncomingPacket is checked for exhaustiveness and a new variant forces every such branch to be
 * updated. Each subclass is an immutable data holder with no behavior, and Unknown is the only
 * catch-all case. The variants suffixed with 2 carry a messageId plus optional reply and expiry
 * fields with defaults. The Chunk variants add an index, a count, a total size and an optional
 * hash for pieces of one file.
 */
package com.beldalor.network

sealed class IncomingPacket {
    data class Ack(val status: Int, val messageId: String) : IncomingPacket()
    data class ChunkAck(val messageId: String, val chunkIndex: Int) : IncomingPacket()
    data class Call(val signalType: Int, val callId: String) : IncomingPacket()
    data class Hello(val fingerprint: String) : IncomingPacket()
    data class Typing(val active: Boolean) : IncomingPacket()
    data class Text(val content: String) : IncomingPacket()
    /**
     * Reply and expiry fields default to an empty string and 0L, so callers can omit them. Unlike
     * the group variants, absence is not modeled with null here.
     */
    data class Text2(
        val messageId: String,
        val content: String,
        val replyToMessageId: String = "",
        val replyPreview: String = "",
        val expiresAtMs: Long = 0L,
    ) : IncomingPacket()
    /**
     * Data classes compare a ByteArray by reference in equals and hashCode, so two File packets
     * holding identical bytes in distinct arrays are not equal. The same holds for every variant
     * below that carries a ByteArray.
     */
    data class File(val fileName: String, val mimeType: String, val data: ByteArray) : IncomingPacket()
    data class File2(
        val messageId: String,
        val caption: String,
        val fileName: String,
        val mimeType: String,
        val data: ByteArray,
        val replyToMessageId: String = "",
        val replyPreview: String = "",
        val expiresAtMs: Long = 0L,
    ) : IncomingPacket()
    data class Bundle2(
        val messageId: String,
        val caption: String,
        val files: List<BundleFileEntry>,
        val replyToMessageId: String = "",
        val replyPreview: String = "",
        val expiresAtMs: Long = 0L,
    ) : IncomingPacket()
    data class CallSignal(val callId: String, val json: String) : IncomingPacket()
    data class CallAudio(val callId: String, val seq: Int, val audio: ByteArray) : IncomingPacket()
    data class CallVideo(val callId: String, val seq: Int, val capturedAtMs: Long, val jpeg: ByteArray) : IncomingPacket()
    data class Delete(val scope: Int, val messageId: String) : IncomingPacket()
    data class GroupInvite(
        val groupId: String,
        val groupName: String,
        val creatorFingerprint: String,
        val creatorName: String,
    ) : IncomingPacket()
    data class GroupInviteRsp(
        val groupId: String,
        val memberFingerprint: String,
        val accepted: Boolean,
    ) : IncomingPacket()
    data class GroupMemberSync(val groupId: String, val memberFingerprints: List<String>) : IncomingPacket()
    /**
     * Group variants default replyToMessageId and replyPreview to null rather than to an empty
     * string, so consumers must handle null for these fields. messageType defaults to "TEXT".
     */
    data class GroupText2(
        val groupId: String,
        val messageId: String,
        val senderFingerprint: String,
        val senderName: String,
        val logicalTimestamp: Long,
        val content: String,
        val messageType: String = "TEXT",
        val replyToMessageId: String? = null,
        val replyPreview: String? = null,
    ) : IncomingPacket()

    data class GroupSyncReq(
        val groupId: String,
        val afterLogicalTimestamp: Long,
        val limit: Int,
    ) : IncomingPacket()

    data class GroupSyncRsp(
        val groupId: String,
        val messages: List<com.beldalor.network.GroupSyncEntry>,
    ) : IncomingPacket()

    data class GroupFile2(
        val groupId: String,
        val messageId: String,
        val senderFingerprint: String,
        val senderName: String,
        val logicalTimestamp: Long,
        val caption: String,
        val fileName: String,
        val mimeType: String,
        val data: ByteArray,
        val replyToMessageId: String? = null,
        val replyPreview: String? = null,
    ) : IncomingPacket()

    /**
     * Holds one piece of a file split across packets. chunkIndex and totalChunks locate the piece,
     * while totalSize and fileSha256 describe the whole file. Caption, name and reply fields are
     * repeated on each chunk.
     */
    data class File2Chunk(
        val messageId: String,
        val chunkIndex: Int,
        val totalChunks: Int,
        val totalSize: Long,
        val caption: String,
        val fileName: String,
        val mimeType: String,
        val data: ByteArray,
        val replyToMessageId: String = "",
        val replyPreview: String = "",
        val expiresAtMs: Long = 0L,
        val fileSha256: ByteArray? = null,
        // 256 KiB
        val chunkPayloadBytes: Int = 262144,
    ) : IncomingPacket()

    /**
     * Group counterpart of File2Chunk that adds group and sender identity and a logicalTimestamp,
     * with nullable reply fields like the other group variants.
     */
    data class GroupFile2Chunk(
        val groupId: String,
        val messageId: String,
        val senderFingerprint: String,
        val senderName: String,
        val logicalTimestamp: Long,
        val chunkIndex: Int,
        val totalChunks: Int,
        val totalSize: Long,
        val caption: String,
        val fileName: String,
        val mimeType: String,
        val data: ByteArray,
        val replyToMessageId: String? = null,
        val replyPreview: String? = null,
        val fileSha256: ByteArray? = null,
        // 256 KiB
        val chunkPayloadBytes: Int = 262144,
    ) : IncomingPacket()

    /**
     * A data object is a singleton with generated toString and equals, so every unknown packet is
     * the same instance and keeps none of the received data.
     */
    data object Unknown : IncomingPacket()
}
