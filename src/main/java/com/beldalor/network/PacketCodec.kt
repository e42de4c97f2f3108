/*
 * Serializes and parses the app's wire packets. Each packet is a 4-byte big-endian body length
 * followed by a body whose first byte selects the message kind: text, files, chunked files,
 * bundles, call signalling and media, acknowledgements, or group messages. Each encoder sizes its
 * body exactly, fills it with writeShortPrefixed and fixed-width ByteBuffer puts, and frames it
 * with wrap; writePacket then sends the frame. On the receiving side, readPacket strips the length
 * prefix and returns the body, and decode dispatches on the type byte to a private decoder that
 * moves a position cursor through the same fields. Several decoders also accept older or shorter
 * layouts, either by peeking at a length or by testing the trailing bytes for a plausible expiry
 * time, so an encoder and its decoder must always change together.
 */
package com.beldalor.network

import com.beldalor.util.MeshLog
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/** Length-prefixed packets: 4-byte big-endian length + type byte + body. */
object PacketCodec {
    /**
     * Caps the body length in wrap, unwrapBody and readPacket: 25 * 1024 * 1024 = 26,214,400
     * bytes. The 4-byte prefix is not counted, so a full frame can be 26,214,404 bytes. readPacket
     * returns null when a larger length is announced.
     */
    const val MAX_PACKET_BYTES = 25 * 1024 * 1024
    /**
     * writePacket and readPacket report progress in steps only for packets of at least 32,768
     * bytes. writePacket sends smaller packets in a single write and reports once at the end;
     * readPacket reports nothing for them.
     */
    const val NETWORK_PROGRESS_THRESHOLD_BYTES = 32 * 1024
    /** Próg wysyłania FILE2 w kawałkach */
    const val CHUNK_THRESHOLD_BYTES = 128 * 1024
    /**
     * Data bytes per chunk. This value is also written into every chunk, and decodeFile2Chunk
     * recognises only this value and the Tor value, so changing either one changes what peers will
     * accept.
     */
    const val CHUNK_PAYLOAD_BYTES = 256 * 1024
    /** Mniejsze kawałki przy połączeniu przez Tor */
    const val CHUNK_PAYLOAD_BYTES_TOR = 64 * 1024
    /**
     * Picks the per-chunk data size. Pass the result on to encodeFile2Chunk or
     * encodeGroupFile2Chunk, because their require rejects any other number.
     */
    fun chunkPayloadBytes(viaTor: Boolean): Int =
        if (viaTor) CHUNK_PAYLOAD_BYTES_TOR else CHUNK_PAYLOAD_BYTES
    /**
     * Byte limit for ids. decodeText2, decodeFile2 and decodeBundle2 also use it to tell layouts
     * apart: if the 2-byte length after the id is above 64, the packet is read as having no reply
     * fields. Raising this value changes how older packets are parsed.
     */
    private const val MAX_ID_LEN = 64
    /**
     * Largest length a 2-byte unsigned prefix can hold. writeShortPrefixed stores 65535 as the
     * short -1, and peekShortLen reads it back as 65535 by masking with 0xFFFF. A longer field
     * would wrap around and misalign every field after it.
     */
    private const val MAX_META_LEN = 65535

    /**
     * Type 0 body: the type byte followed by raw UTF-8 text with no length prefix. decode treats
     * everything after the first byte as the text, so an empty string gives a 1-byte body.
     */
    fun encodeText(text: String): ByteArray {
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        val body = ByteArray(1 + bytes.size)
        body[0] = 0
        System.arraycopy(bytes, 0, body, 1, bytes.size)
        return wrap(body)
    }

    /**
     * Type 3 layout: [3][id][replyId][replyPreview][text][expiresAt?]. The three strings are
     * short-prefixed and the text is not. The 8-byte expiry is appended only when meta.expiresAtMs
     * is positive, and decodeText2 finds it by testing the last 8 bytes. Example: a 10-byte id,
     * "hello", no reply and no expiry give 1+2+10+2+0+2+0+5 = 22 bytes.
     */
    fun encodeText2(
        messageId: String,
        text: String,
        meta: MessageMeta = MessageMeta(),
    ): ByteArray {
        val id = messageId.toByteArray(StandardCharsets.UTF_8)
        val replyId = meta.replyToMessageId.toByteArray(StandardCharsets.UTF_8)
        val replyPreview = meta.replyPreview.toByteArray(StandardCharsets.UTF_8)
        val textBytes = text.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID za długie" }
        require(replyId.size <= MAX_ID_LEN) { "ID cytatu za długie" }
        // The 200 limit counts UTF-8 bytes, not characters, so a preview of 200 multi-byte
        // characters fails here.
        require(replyPreview.size <= 200) { "Podgląd cytatu za długi" }
        val expiresSize = if (meta.expiresAtMs > 0L) 8 else 0
        // The body is sized exactly so that the writes below fill it to the last byte. Any new
        // field has to be added to this sum as well, or the writes will overrun the array or leave
        // zero padding.
        val body = ByteArray(
            1 + 2 + id.size + 2 + replyId.size + 2 + replyPreview.size + textBytes.size + expiresSize,
        )
        body[0] = 3
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        pos = writeShortPrefixed(body, pos, replyId)
        pos = writeShortPrefixed(body, pos, replyPreview)
        // The text has no length prefix. The receiver finds where it ends only from the end of the
        // body or from a recognised trailing expiry.
        System.arraycopy(textBytes, 0, body, pos, textBytes.size)
        pos += textBytes.size
        if (expiresSize > 0) {
            // ByteBuffer.wrap with an offset writes at that offset in big-endian order. Only the
            // shared array changes, so the returned buffer is discarded.
            ByteBuffer.wrap(body, pos, 8).putLong(meta.expiresAtMs)
        }
        return wrap(body)
    }

    /**
     * Type 12 layout: [12][scope][id]. The scope keeps only its low 8 bits, and decodeDelete reads
     * it back as a signed byte.
     */
    fun encodeDelete(scope: Int, messageId: String): ByteArray {
        val id = messageId.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID za długie" }
        val body = ByteArray(1 + 1 + 2 + id.size)
        body[0] = 12
        body[1] = scope.toByte()
        writeShortPrefixed(body, 2, id)
        return wrap(body)
    }

    /**
     * Type 1 layout: [1][name][mime][data], with no message id. The two length prefixes are
     * written by hand in the same form that writeShortPrefixed produces, and the data runs to the
     * end of the body.
     */
    fun encodeFile(fileName: String, mimeType: String, data: ByteArray): ByteArray {
        val nameBytes = fileName.toByteArray(StandardCharsets.UTF_8)
        val mimeBytes = mimeType.toByteArray(StandardCharsets.UTF_8)
        // Both limits are checked together, so the error does not say which of the two fields is
        // too long.
        require(nameBytes.size <= MAX_META_LEN && mimeBytes.size <= MAX_META_LEN) {
            "Metadane pliku za długie"
        }
        val body = ByteArray(1 + 2 + nameBytes.size + 2 + mimeBytes.size + data.size)
        body[0] = 1
        var pos = 1
        ByteBuffer.wrap(body, pos, 2).putShort(nameBytes.size.toShort())
        pos += 2
        System.arraycopy(nameBytes, 0, body, pos, nameBytes.size)
        pos += nameBytes.size
        ByteBuffer.wrap(body, pos, 2).putShort(mimeBytes.size.toShort())
        pos += 2
        System.arraycopy(mimeBytes, 0, body, pos, mimeBytes.size)
        pos += mimeBytes.size
        System.arraycopy(data, 0, body, pos, data.size)
        return wrap(body)
    }

    /**
     * Type 4 layout: id, replyId, replyPreview, caption, fileName and mimeType, each
     * short-prefixed, then raw data and an optional 8-byte expiry. decodeFile2 reads this layout
     * only when the length after the id is at most MAX_ID_LEN; otherwise it falls back to the
     * caption/name/mime layout.
     */
    fun encodeFile2(
        messageId: String,
        caption: String,
        fileName: String,
        mimeType: String,
        data: ByteArray,
        meta: MessageMeta = MessageMeta(),
    ): ByteArray {
        val id = messageId.toByteArray(StandardCharsets.UTF_8)
        val replyId = meta.replyToMessageId.toByteArray(StandardCharsets.UTF_8)
        val replyPreview = meta.replyPreview.toByteArray(StandardCharsets.UTF_8)
        val captionBytes = caption.toByteArray(StandardCharsets.UTF_8)
        val nameBytes = fileName.toByteArray(StandardCharsets.UTF_8)
        val mimeBytes = mimeType.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID za długie" }
        require(replyId.size <= MAX_ID_LEN && replyPreview.size <= 200) { "Metadane cytatu za długie" }
        require(
            captionBytes.size <= MAX_META_LEN &&
                nameBytes.size <= MAX_META_LEN &&
                mimeBytes.size <= MAX_META_LEN,
        ) { "Metadane pliku za długie" }
        val expiresSize = if (meta.expiresAtMs > 0L) 8 else 0
        val body = ByteArray(
            1 + 2 + id.size + 2 + replyId.size + 2 + replyPreview.size +
                2 + captionBytes.size + 2 + nameBytes.size + 2 + mimeBytes.size +
                data.size + expiresSize,
        )
        body[0] = 4
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        pos = writeShortPrefixed(body, pos, replyId)
        pos = writeShortPrefixed(body, pos, replyPreview)
        pos = writeShortPrefixed(body, pos, captionBytes)
        pos = writeShortPrefixed(body, pos, nameBytes)
        pos = writeShortPrefixed(body, pos, mimeBytes)
        // The data has no length prefix. The receiver splits off the last 8 bytes as the expiry
        // only when they form a plausible time, through readTrailingDataAndExpires.
        System.arraycopy(data, 0, body, pos, data.size)
        pos += data.size
        if (expiresSize > 0) {
            ByteBuffer.wrap(body, pos, 8).putLong(meta.expiresAtMs)
        }
        return wrap(body)
    }

    /**
     * Type 13: one slice of a file cut into chunkPayloadBytes-sized pieces. Every chunk carries
     * the id, index, count, total size and chunk size. Only chunk 0 (includeMeta) fills in the
     * caption, name, mime, reply fields, hash flag and expiry; later chunks carry five empty
     * prefixes instead. The receiver checks the data length against index * chunkPayloadBytes and
     * totalSize, so callers must slice exactly that way. The expiry comes from the expiresAtMs
     * parameter, not from meta.expiresAtMs.
     */
    fun encodeFile2Chunk(
        messageId: String,
        chunkIndex: Int,
        totalChunks: Int,
        totalSize: Long,
        caption: String,
        fileName: String,
        mimeType: String,
        data: ByteArray,
        meta: MessageMeta = MessageMeta(),
        expiresAtMs: Long = 0L,
        fileSha256: ByteArray? = null,
        chunkPayloadBytes: Int = CHUNK_PAYLOAD_BYTES,
    ): ByteArray {
        // Only the two known sizes are accepted here, because decodeFile2Chunk treats any other
        // 4-byte value as a missing field and then reads those bytes as the caption prefix.
        require(chunkPayloadBytes == CHUNK_PAYLOAD_BYTES || chunkPayloadBytes == CHUNK_PAYLOAD_BYTES_TOR) {
            "Nieprawidłowy rozmiar chunka"
        }
        val id = messageId.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID za długie" }
        // The index must be in 0..totalChunks-1. When totalChunks is zero or negative, every index
        // fails.
        require(chunkIndex in 0 until totalChunks) { "Nieprawidłowy indeks chunka" }
        val includeMeta = chunkIndex == 0
        val captionBytes = if (includeMeta) caption.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val nameBytes = if (includeMeta) fileName.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val mimeBytes = if (includeMeta) mimeType.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val replyId = if (includeMeta) meta.replyToMessageId.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val replyPreview = if (includeMeta) meta.replyPreview.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        if (includeMeta) {
            // Chunk 0 must carry a non-empty name and mime type, because later chunks send those
            // fields empty.
            require(nameBytes.isNotEmpty() && mimeBytes.isNotEmpty()) { "Metadane pliku wymagane w chunk 0" }
            require(
                captionBytes.size <= MAX_META_LEN &&
                    nameBytes.size <= MAX_META_LEN &&
                    mimeBytes.size <= MAX_META_LEN,
            ) { "Metadane pliku za długie" }
            require(replyId.size <= MAX_ID_LEN && replyPreview.size <= 200) { "Metadane cytatu za długie" }
        }
        val expiresSize = if (includeMeta && expiresAtMs > 0L) 8 else 0
        // For chunk 0 this is one flag byte, plus 32 hash bytes when fileSha256 is exactly 32
        // bytes long. A hash of any other length is sent as flag 0 with no bytes. Later chunks
        // carry neither the flag nor the hash.
        val shaSize = if (includeMeta) 1 + (if (fileSha256 != null && fileSha256.size == 32) 32 else 0) else 0
        // Example for chunk 1 with an 8-byte id: 1+2+8+4+4+8+4 plus five empty prefixes of 2 bytes
        // each gives 41 header bytes before the data.
        val body = ByteArray(
            1 + 2 + id.size + 4 + 4 + 8 + 4 +
                2 + captionBytes.size + 2 + nameBytes.size + 2 + mimeBytes.size +
                2 + replyId.size + 2 + replyPreview.size + shaSize + expiresSize + data.size,
        )
        body[0] = 13
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        ByteBuffer.wrap(body, pos, 4).putInt(chunkIndex)
        pos += 4
        ByteBuffer.wrap(body, pos, 4).putInt(totalChunks)
        pos += 4
        ByteBuffer.wrap(body, pos, 8).putLong(totalSize)
        pos += 8
        // The receiver computes each chunk's file offset as chunkIndex times this value, so every
        // chunk of one file must use the same size.
        ByteBuffer.wrap(body, pos, 4).putInt(chunkPayloadBytes)
        pos += 4
        // For chunks after the first, these five calls write only zero lengths, which adds 10
        // bytes.
        pos = writeShortPrefixed(body, pos, captionBytes)
        pos = writeShortPrefixed(body, pos, nameBytes)
        pos = writeShortPrefixed(body, pos, mimeBytes)
        pos = writeShortPrefixed(body, pos, replyId)
        pos = writeShortPrefixed(body, pos, replyPreview)
        if (includeMeta) {
            if (fileSha256 != null && fileSha256.size == 32) {
                body[pos++] = 1
                System.arraycopy(fileSha256, 0, body, pos, 32)
                pos += 32
            } else {
                body[pos++] = 0
            }
        }
        // The data is followed by the expiry. decodeFile2ChunkPayload accepts those trailing bytes
        // only on chunk 0, and only when exactly 8 bytes follow the expected data length.
        System.arraycopy(data, 0, body, pos, data.size)
        pos += data.size
        if (expiresSize > 0) {
            ByteBuffer.wrap(body, pos, 8).putLong(expiresAtMs)
        }
        return wrap(body)
    }

    /**
     * Type 16 layout: [16][id][chunkIndex as a 4-byte int]. decodeChunkAck reads it back.
     */
    fun encodeChunkAck(messageId: String, chunkIndex: Int): ByteArray {
        val id = messageId.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID za długie" }
        val body = ByteArray(1 + 2 + id.size + 4)
        body[0] = 16
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        ByteBuffer.wrap(body, pos, 4).putInt(chunkIndex)
        return wrap(body)
    }

    /**
     * Upper limit on files per type 5 bundle. encodeBundle2 checks it together with the lower
     * limit of 2.
     */
    const val MAX_BUNDLE_FILES = 32

    /**
     * Type 5 layout: id, replyId, replyPreview and caption (short-prefixed), a 2-byte file count,
     * then for each file its name, mime, 4-byte data length and data, and finally an optional
     * 8-byte expiry.
     */
    fun encodeBundle2(
        messageId: String,
        caption: String,
        files: List<BundleFileEntry>,
        meta: MessageMeta = MessageMeta(),
    ): ByteArray {
        require(files.size in 2..MAX_BUNDLE_FILES) { "BUNDLE2 wymaga 2–$MAX_BUNDLE_FILES plików" }
        val id = messageId.toByteArray(StandardCharsets.UTF_8)
        val replyId = meta.replyToMessageId.toByteArray(StandardCharsets.UTF_8)
        val replyPreview = meta.replyPreview.toByteArray(StandardCharsets.UTF_8)
        val captionBytes = caption.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID za długie" }
        require(replyId.size <= MAX_ID_LEN && replyPreview.size <= 200) { "Metadane cytatu za długie" }
        require(captionBytes.size <= MAX_META_LEN) { "Komentarz za długi" }
        val expiresSize = if (meta.expiresAtMs > 0L) 8 else 0
        // First pass: the fixed part, where the 2 before expiresSize is the file count. Example:
        // an 8-byte id, empty reply and caption, and two files "a.jpg" / "image/jpeg" with 1000
        // data bytes each give 19 + 2 * (2+5+2+10+4+1000) = 2065 bytes.
        var size = 1 + 2 + id.size + 2 + replyId.size + 2 + replyPreview.size +
            2 + captionBytes.size + 2 + expiresSize
        // The names and mime types are encoded again in the second loop. Both passes must produce
        // the same bytes, or the body size will not match the writes.
        for (f in files) {
            val n = f.fileName.toByteArray(StandardCharsets.UTF_8)
            val m = f.mimeType.toByteArray(StandardCharsets.UTF_8)
            require(n.size <= MAX_META_LEN && m.size <= MAX_META_LEN) { "Metadane za długie" }
            size += 2 + n.size + 2 + m.size + 4 + f.data.size
        }
        val body = ByteArray(size)
        body[0] = 5
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        pos = writeShortPrefixed(body, pos, replyId)
        pos = writeShortPrefixed(body, pos, replyPreview)
        pos = writeShortPrefixed(body, pos, captionBytes)
        // A count of at most 32 fits in the 2-byte field, which decodeBundle2 reads as unsigned.
        ByteBuffer.wrap(body, pos, 2).putShort(files.size.toShort())
        pos += 2
        for (f in files) {
            val n = f.fileName.toByteArray(StandardCharsets.UTF_8)
            val m = f.mimeType.toByteArray(StandardCharsets.UTF_8)
            pos = writeShortPrefixed(body, pos, n)
            pos = writeShortPrefixed(body, pos, m)
            // Each file carries its own 4-byte length, so files can sit one after another without
            // separators. decodeBundle2 rejects a negative length or one that runs past the body.
            ByteBuffer.wrap(body, pos, 4).putInt(f.data.size)
            pos += 4
            System.arraycopy(f.data, 0, body, pos, f.data.size)
            pos += f.data.size
        }
        // The expiry goes after the last file. decodeBundle2 reads it from the final 8 bytes of
        // the body.
        if (expiresSize > 0) {
            ByteBuffer.wrap(body, pos, 8).putLong(meta.expiresAtMs)
        }
        return wrap(body)
    }

    /**
     * The type byte is signalType itself, and the body is [signalType][id]. decode routes only
     * 6..10 to decodeCall, so any other value is decoded as a different packet kind or as Unknown.
     */
    fun encodeCall(signalType: Int, callId: String): ByteArray {
        val id = callId.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID połączenia za długie" }
        val body = ByteArray(1 + 2 + id.size)
        body[0] = signalType.toByte()
        var pos = 1
        ByteBuffer.wrap(body, pos, 2).putShort(id.size.toShort())
        pos += 2
        System.arraycopy(id, 0, body, pos, id.size)
        return wrap(body)
    }

    /**
     * Per-frame limits for call media: 512 bytes of audio and 24,576 bytes of video. The encoders
     * reject larger frames.
     */
    const val MAX_CALL_AUDIO_BYTES = 512
    const val MAX_CALL_VIDEO_BYTES = 24 * 1024

    /**
     * Type 19 layout: [19][id][seq, 2 bytes][capturedAtMs, 8 bytes][jpeg]. Only the low 16 bits of
     * seq are kept; for example, 70000 is received as 70000 - 65536 = 4464.
     */
    fun encodeCallVideo(callId: String, seq: Int, capturedAtMs: Long, jpeg: ByteArray): ByteArray {
        val id = callId.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID połączenia za długie" }
        require(jpeg.size <= MAX_CALL_VIDEO_BYTES) { "Ramka wideo za duża" }
        val body = ByteArray(1 + 2 + id.size + 2 + 8 + jpeg.size)
        body[0] = 19
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        ByteBuffer.wrap(body, pos, 2).putShort(seq.toShort())
        pos += 2
        ByteBuffer.wrap(body, pos, 8).putLong(capturedAtMs)
        pos += 8
        System.arraycopy(jpeg, 0, body, pos, jpeg.size)
        return wrap(body)
    }

    /**
     * Type 18 layout: [18][id][seq, 2 bytes][audio]. It has no timestamp, and the audio runs to
     * the end of the body.
     */
    fun encodeCallAudio(callId: String, seq: Int, audio: ByteArray): ByteArray {
        val id = callId.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID połączenia za długie" }
        require(audio.size <= MAX_CALL_AUDIO_BYTES) { "Ramka audio za duża" }
        val body = ByteArray(1 + 2 + id.size + 2 + audio.size)
        body[0] = 18
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        ByteBuffer.wrap(body, pos, 2).putShort(seq.toShort())
        pos += 2
        System.arraycopy(audio, 0, body, pos, audio.size)
        return wrap(body)
    }

    /**
     * Type 17 layout: [17][id][json], with the JSON short-prefixed so that its length is capped at
     * MAX_META_LEN bytes.
     */
    fun encodeCallSignal(callId: String, json: String): ByteArray {
        val id = callId.toByteArray(StandardCharsets.UTF_8)
        val jsonBytes = json.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID połączenia za długie" }
        require(jsonBytes.size <= MAX_META_LEN) { "Sygnalizacja RTC za długa" }
        val body = ByteArray(1 + 2 + id.size + 2 + jsonBytes.size)
        body[0] = 17
        var pos = 1
        pos = writeShortPrefixed(body, pos, id)
        writeShortPrefixed(body, pos, jsonBytes)
        return wrap(body)
    }

    /**
     * Two-byte body: the type byte followed by 1 for active or 0 for inactive.
     */
    fun encodeTyping(active: Boolean): ByteArray =
        wrap(byteArrayOf(15, if (active) 1 else 0))

    /**
     * Type 14 layout: [14][fingerprint], short-prefixed. decodeHello reads it back.
     */
    fun encodeHello(fingerprint: String): ByteArray {
        val fp = fingerprint.toByteArray(StandardCharsets.UTF_8)
        require(fp.size <= MAX_META_LEN) { "Odcisk za długi" }
        val body = ByteArray(1 + 2 + fp.size)
        body[0] = 14
        writeShortPrefixed(body, 1, fp)
        return wrap(body)
    }

    /**
     * Picks the group text layout. Type 20 (via encodeGroupText2Plain) is used when there is no
     * extra metadata; type 25 is used when there is a non-TEXT type or a reply, as long as the
     * text still fits a short prefix. Both layouts decode to IncomingPacket.GroupText2.
     */
    fun encodeGroupText2(
        groupId: String,
        messageId: String,
        senderFingerprint: String,
        senderName: String,
        logicalTimestamp: Long,
        text: String,
        messageType: String = "TEXT",
        replyToMessageId: String? = null,
        replyPreview: String? = null,
    ): ByteArray {
        // isNullOrBlank makes a whitespace-only reply count as absent. decodeGroupText2Meta
        // likewise turns blank values back into "TEXT" or null.
        val hasMeta = messageType != "TEXT" ||
            !replyToMessageId.isNullOrBlank() ||
            !replyPreview.isNullOrBlank()
        // Type 25 prefixes the text with 2 length bytes, so a longer text goes in the type-20
        // layout, which carries it whole (without the type and reply fields).
        if (!hasMeta || text.toByteArray(StandardCharsets.UTF_8).size > MAX_META_LEN) {
            return encodeGroupText2Plain(
                groupId, messageId, senderFingerprint, senderName, logicalTimestamp, text,
            )
        }
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val mid = messageId.toByteArray(StandardCharsets.UTF_8)
        val fp = senderFingerprint.toByteArray(StandardCharsets.UTF_8)
        val sn = senderName.toByteArray(StandardCharsets.UTF_8)
        val txt = text.toByteArray(StandardCharsets.UTF_8)
        val mt = messageType.toByteArray(StandardCharsets.UTF_8)
        // A missing reply is sent as a zero-length string, and the receiver maps it back to null.
        val rid = (replyToMessageId ?: "").toByteArray(StandardCharsets.UTF_8)
        val rpv = (replyPreview ?: "").toByteArray(StandardCharsets.UTF_8)
        // Field order here must match decodeGroupText2Meta: ids, sender, timestamp, text, type and
        // reply fields, all short-prefixed except the 8-byte timestamp.
        val body = ByteArray(
            1 + 2 + gid.size + 2 + mid.size + 2 + fp.size + 2 + sn.size + 8 +
                2 + txt.size + 2 + mt.size + 2 + rid.size + 2 + rpv.size,
        )
        body[0] = GROUP_TEXT2_META.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        pos = writeShortPrefixed(body, pos, mid)
        pos = writeShortPrefixed(body, pos, fp)
        pos = writeShortPrefixed(body, pos, sn)
        ByteBuffer.wrap(body, pos, 8).putLong(logicalTimestamp)
        pos += 8
        pos = writeShortPrefixed(body, pos, txt)
        pos = writeShortPrefixed(body, pos, mt)
        pos = writeShortPrefixed(body, pos, rid)
        writeShortPrefixed(body, pos, rpv)
        return wrap(body)
    }

    /**
     * Type 20 layout: group, message, sender fingerprint and name (short-prefixed), an 8-byte
     * logical timestamp, then the text with no prefix up to the end of the body, so the text
     * length is limited only by MAX_PACKET_BYTES.
     */
    private fun encodeGroupText2Plain(
        groupId: String,
        messageId: String,
        senderFingerprint: String,
        senderName: String,
        logicalTimestamp: Long,
        text: String,
    ): ByteArray {
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val mid = messageId.toByteArray(StandardCharsets.UTF_8)
        val fp = senderFingerprint.toByteArray(StandardCharsets.UTF_8)
        val sn = senderName.toByteArray(StandardCharsets.UTF_8)
        val txt = text.toByteArray(StandardCharsets.UTF_8)
        // The group id may be up to 128 bytes, twice the per-message id limit, and the sender name
        // up to 120 bytes.
        require(gid.size <= MAX_ID_LEN * 2) { "groupId za długie" }
        require(mid.size <= MAX_ID_LEN && fp.size <= MAX_ID_LEN) { "ID za długie" }
        require(sn.size <= 120) { "Nazwa nadawcy za długa" }
        val body = ByteArray(
            1 + 2 + gid.size + 2 + mid.size + 2 + fp.size + 2 + sn.size + 8 + txt.size,
        )
        body[0] = GROUP_TEXT2.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        pos = writeShortPrefixed(body, pos, mid)
        pos = writeShortPrefixed(body, pos, fp)
        pos = writeShortPrefixed(body, pos, sn)
        ByteBuffer.wrap(body, pos, 8).putLong(logicalTimestamp)
        pos += 8
        System.arraycopy(txt, 0, body, pos, txt.size)
        return wrap(body)
    }

    /**
     * Type 23: a whole file in one packet. After group, message, sender and timestamp come the
     * reply id and preview, then caption, name and mime (all short-prefixed), and the data runs to
     * the end. This layout has no expiry field.
     */
    fun encodeGroupFile2(
        groupId: String,
        messageId: String,
        senderFingerprint: String,
        senderName: String,
        logicalTimestamp: Long,
        caption: String,
        fileName: String,
        mimeType: String,
        data: ByteArray,
        replyToMessageId: String? = null,
        replyPreview: String? = null,
    ): ByteArray {
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val mid = messageId.toByteArray(StandardCharsets.UTF_8)
        val fp = senderFingerprint.toByteArray(StandardCharsets.UTF_8)
        val sn = senderName.toByteArray(StandardCharsets.UTF_8)
        val rid = (replyToMessageId ?: "").toByteArray(StandardCharsets.UTF_8)
        val rpv = (replyPreview ?: "").toByteArray(StandardCharsets.UTF_8)
        val cp = caption.toByteArray(StandardCharsets.UTF_8)
        val nm = fileName.toByteArray(StandardCharsets.UTF_8)
        val mt = mimeType.toByteArray(StandardCharsets.UTF_8)
        val body = ByteArray(
            1 + 2 + gid.size + 2 + mid.size + 2 + fp.size + 2 + sn.size + 8 +
                2 + rid.size + 2 + rpv.size +
                2 + cp.size + 2 + nm.size + 2 + mt.size + data.size,
        )
        body[0] = GROUP_FILE2.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        pos = writeShortPrefixed(body, pos, mid)
        pos = writeShortPrefixed(body, pos, fp)
        pos = writeShortPrefixed(body, pos, sn)
        ByteBuffer.wrap(body, pos, 8).putLong(logicalTimestamp)
        pos += 8
        pos = writeShortPrefixed(body, pos, rid)
        pos = writeShortPrefixed(body, pos, rpv)
        pos = writeShortPrefixed(body, pos, cp)
        pos = writeShortPrefixed(body, pos, nm)
        pos = writeShortPrefixed(body, pos, mt)
        System.arraycopy(data, 0, body, pos, data.size)
        return wrap(body)
    }

    /**
     * Type 29: every chunk repeats the group, message, sender and timestamp, then the index,
     * count, total size and chunk size as in encodeFile2Chunk. Caption, name, mime, reply fields
     * and the hash flag are filled only in chunk 0. This layout has no expiry.
     */
    fun encodeGroupFile2Chunk(
        groupId: String,
        messageId: String,
        senderFingerprint: String,
        senderName: String,
        logicalTimestamp: Long,
        chunkIndex: Int,
        totalChunks: Int,
        totalSize: Long,
        caption: String,
        fileName: String,
        mimeType: String,
        data: ByteArray,
        replyToMessageId: String? = null,
        replyPreview: String? = null,
        fileSha256: ByteArray? = null,
        chunkPayloadBytes: Int = CHUNK_PAYLOAD_BYTES,
    ): ByteArray {
        require(chunkPayloadBytes == CHUNK_PAYLOAD_BYTES || chunkPayloadBytes == CHUNK_PAYLOAD_BYTES_TOR) {
            "Nieprawidłowy rozmiar chunka"
        }
        val includeMeta = chunkIndex == 0
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val mid = messageId.toByteArray(StandardCharsets.UTF_8)
        val fp = senderFingerprint.toByteArray(StandardCharsets.UTF_8)
        val sn = senderName.toByteArray(StandardCharsets.UTF_8)
        val cp = if (includeMeta) caption.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val nm = if (includeMeta) fileName.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val mt = if (includeMeta) mimeType.toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val rid = if (includeMeta) (replyToMessageId ?: "").toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        val rpv = if (includeMeta) (replyPreview ?: "").toByteArray(StandardCharsets.UTF_8) else ByteArray(0)
        // As in encodeFile2Chunk, this is a flag byte plus an optional 32-byte hash on chunk 0,
        // and nothing on later chunks.
        val shaSize = if (includeMeta) {
            1 + (if (fileSha256 != null && fileSha256.size == 32) 32 else 0)
        } else {
            0
        }
        val body = ByteArray(
            1 + 2 + gid.size + 2 + mid.size + 2 + fp.size + 2 + sn.size + 8 +
                4 + 4 + 8 + 4 +
                2 + cp.size + 2 + nm.size + 2 + mt.size +
                2 + rid.size + 2 + rpv.size + shaSize + data.size,
        )
        body[0] = GROUP_FILE2_CHUNK.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        pos = writeShortPrefixed(body, pos, mid)
        pos = writeShortPrefixed(body, pos, fp)
        pos = writeShortPrefixed(body, pos, sn)
        ByteBuffer.wrap(body, pos, 8).putLong(logicalTimestamp)
        pos += 8
        ByteBuffer.wrap(body, pos, 4).putInt(chunkIndex)
        pos += 4
        ByteBuffer.wrap(body, pos, 4).putInt(totalChunks)
        pos += 4
        ByteBuffer.wrap(body, pos, 8).putLong(totalSize)
        pos += 8
        ByteBuffer.wrap(body, pos, 4).putInt(chunkPayloadBytes)
        pos += 4
        pos = writeShortPrefixed(body, pos, cp)
        pos = writeShortPrefixed(body, pos, nm)
        pos = writeShortPrefixed(body, pos, mt)
        pos = writeShortPrefixed(body, pos, rid)
        pos = writeShortPrefixed(body, pos, rpv)
        if (includeMeta) {
            if (fileSha256 != null && fileSha256.size == 32) {
                body[pos++] = 1
                System.arraycopy(fileSha256, 0, body, pos, 32)
                pos += 32
            } else {
                body[pos++] = 0
            }
        }
        System.arraycopy(data, 0, body, pos, data.size)
        return wrap(body)
    }

    /**
     * Type 21 layout: [21][groupId][afterLogicalTimestamp, 8 bytes][limit, 2 bytes]. The limit is
     * clamped to 1..100 before it is written, so 0 goes out as 1 and 500 as 100.
     */
    fun encodeGroupSyncReq(groupId: String, afterLogicalTimestamp: Long, limit: Int): ByteArray {
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val body = ByteArray(1 + 2 + gid.size + 8 + 2)
        body[0] = GROUP_SYNC_REQ.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        ByteBuffer.wrap(body, pos, 8).putLong(afterLogicalTimestamp)
        pos += 8
        ByteBuffer.wrap(body, pos, 2).putShort(limit.coerceIn(1, 100).toShort())
        return wrap(body)
    }

    /**
     * Type 22: entries whose content is longer than MAX_META_LEN bytes are dropped before the
     * first 100 are taken. A response therefore holds at most 100 entries and can skip entries
     * from the middle of the list.
     */
    fun encodeGroupSyncRsp(groupId: String, messages: List<GroupSyncEntry>): ByteArray {
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val parts = messages.filter {
            it.content.toByteArray(StandardCharsets.UTF_8).size <= MAX_META_LEN
        }.take(100).map { m ->
            val mid = m.messageId.toByteArray(StandardCharsets.UTF_8)
            val fp = m.senderFingerprint.toByteArray(StandardCharsets.UTF_8)
            val sn = m.senderName.toByteArray(StandardCharsets.UTF_8)
            val content = m.content.toByteArray(StandardCharsets.UTF_8)
            val mt = m.messageType.toByteArray(StandardCharsets.UTF_8)
            val an = (m.attachmentName ?: "").toByteArray(StandardCharsets.UTF_8)
            val mim = (m.mimeType ?: "").toByteArray(StandardCharsets.UTF_8)
            val rid = (m.replyToMessageId ?: "").toByteArray(StandardCharsets.UTF_8)
            val rpv = (m.replyPreview ?: "").toByteArray(StandardCharsets.UTF_8)
            // Each entry is sized exactly, so copyOf(pos) returns an array of the same length. The
            // entries are joined with no separator, and decodeGroupSyncRsp walks them field by
            // field.
            val buf = ByteArray(
                2 + mid.size + 2 + fp.size + 2 + sn.size + 8 + 2 + content.size + 2 + mt.size +
                    2 + an.size + 2 + mim.size + 2 + rid.size + 2 + rpv.size,
            )
            var pos = 0
            pos = writeShortPrefixed(buf, pos, mid)
            pos = writeShortPrefixed(buf, pos, fp)
            pos = writeShortPrefixed(buf, pos, sn)
            ByteBuffer.wrap(buf, pos, 8).putLong(m.logicalTimestamp)
            pos += 8
            pos = writeShortPrefixed(buf, pos, content)
            pos = writeShortPrefixed(buf, pos, mt)
            pos = writeShortPrefixed(buf, pos, an)
            pos = writeShortPrefixed(buf, pos, mim)
            pos = writeShortPrefixed(buf, pos, rid)
            pos = writeShortPrefixed(buf, pos, rpv)
            buf.copyOf(pos)
        }
        // Type byte, group id prefix and bytes, the 2-byte count, then the concatenated entries.
        val rspSize = 1 + 2 + gid.size + 2 + parts.sumOf { it.size }
        val body = ByteArray(rspSize)
        body[0] = GROUP_SYNC_RSP.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        ByteBuffer.wrap(body, pos, 2).putShort(parts.size.toShort())
        pos += 2
        for (p in parts) {
            System.arraycopy(p, 0, body, pos, p.size)
            pos += p.size
        }
        return wrap(body)
    }

    /**
     * Type 26 layout: group id, group name, creator fingerprint and creator name, all
     * short-prefixed.
     */
    fun encodeGroupInvite(
        groupId: String,
        groupName: String,
        creatorFingerprint: String,
        creatorName: String,
    ): ByteArray {
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val gn = groupName.toByteArray(StandardCharsets.UTF_8)
        val cf = creatorFingerprint.toByteArray(StandardCharsets.UTF_8)
        val cn = creatorName.toByteArray(StandardCharsets.UTF_8)
        val body = ByteArray(1 + 2 + gid.size + 2 + gn.size + 2 + cf.size + 2 + cn.size)
        body[0] = GROUP_INVITE.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        pos = writeShortPrefixed(body, pos, gn)
        pos = writeShortPrefixed(body, pos, cf)
        writeShortPrefixed(body, pos, cn)
        return wrap(body)
    }

    /**
     * Type 27 layout: group id and member fingerprint, then one byte that is 1 for accepted and 0
     * for declined.
     */
    fun encodeGroupInviteRsp(groupId: String, memberFingerprint: String, accepted: Boolean): ByteArray {
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val fp = memberFingerprint.toByteArray(StandardCharsets.UTF_8)
        val body = ByteArray(1 + 2 + gid.size + 2 + fp.size + 1)
        body[0] = GROUP_INVITE_RSP.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        pos = writeShortPrefixed(body, pos, fp)
        body[pos++] = if (accepted) 1 else 0
        return wrap(body)
    }

    /**
     * Type 28 layout: the group id, a 2-byte count, then each fingerprint short-prefixed. The
     * receiver drops blank fingerprints.
     */
    fun encodeGroupMemberSync(groupId: String, memberFingerprints: List<String>): ByteArray {
        val gid = groupId.toByteArray(StandardCharsets.UTF_8)
        val fps = memberFingerprints.map { it.toByteArray(StandardCharsets.UTF_8) }
        // Each fingerprint costs its 2-byte prefix plus its bytes; the extra 2 after the group id
        // is the count field.
        val size = 1 + 2 + gid.size + 2 + fps.sumOf { 2 + it.size }
        val body = ByteArray(size)
        body[0] = GROUP_MEMBER_SYNC.toByte()
        var pos = 1
        pos = writeShortPrefixed(body, pos, gid)
        ByteBuffer.wrap(body, pos, 2).putShort(fps.size.toShort())
        pos += 2
        for (fp in fps) {
            pos = writeShortPrefixed(body, pos, fp)
        }
        return wrap(body)
    }

    /**
     * Type 2 layout: [2][status][id]. It has the same shape as encodeDelete, with the id prefix
     * written by hand.
     */
    fun encodeAck(status: Int, messageId: String): ByteArray {
        val id = messageId.toByteArray(StandardCharsets.UTF_8)
        require(id.size <= MAX_ID_LEN) { "ID za długie" }
        val body = ByteArray(1 + 1 + 2 + id.size)
        body[0] = 2
        body[1] = status.toByte()
        var pos = 2
        ByteBuffer.wrap(body, pos, 2).putShort(id.size.toShort())
        pos += 2
        System.arraycopy(id, 0, body, pos, id.size)
        return wrap(body)
    }

    /**
     * Takes a body without its length prefix, as returned by readPacket or unwrapBody. An empty
     * body yields an empty Text. Malformed bodies throw from the private decoders (require, error,
     * or out-of-range reads in ByteBuffer.wrap and String) instead of returning Unknown, so
     * callers must handle exceptions. Types 6 to 10 all go to decodeCall.
     */
    fun decode(payload: ByteArray): IncomingPacket {
        if (payload.isEmpty()) return IncomingPacket.Text("")
        // The type byte is compared as a signed int, and every tag listed here is below 128. A
        // byte of 128 or more comes out negative and falls through to Unknown.
        return when (payload[0].toInt()) {
            1 -> decodeFile(payload)
            4 -> decodeFile2(payload)
            13 -> decodeFile2Chunk(payload)
            5 -> decodeBundle2(payload)
            0 -> IncomingPacket.Text(String(payload, 1, payload.size - 1, StandardCharsets.UTF_8))
            3 -> decodeText2(payload)
            2 -> decodeAck(payload)
            14 -> decodeHello(payload)
            15 -> decodeTyping(payload)
            16 -> decodeChunkAck(payload)
            12 -> decodeDelete(payload)
            in 6..10 -> decodeCall(payload)
            17 -> decodeCallSignal(payload)
            18 -> decodeCallAudio(payload)
            19 -> decodeCallVideo(payload)
            GROUP_TEXT2 -> decodeGroupText2(payload)
            GROUP_TEXT2_META -> decodeGroupText2Meta(payload)
            GROUP_FILE2 -> decodeGroupFile2(payload)
            GROUP_SYNC_REQ -> decodeGroupSyncReq(payload)
            GROUP_SYNC_RSP -> decodeGroupSyncRsp(payload)
            GROUP_INVITE -> decodeGroupInvite(payload)
            GROUP_INVITE_RSP -> decodeGroupInviteRsp(payload)
            GROUP_MEMBER_SYNC -> decodeGroupMemberSync(payload)
            GROUP_FILE2_CHUNK -> decodeGroupFile2Chunk(payload)
            else -> {
                // The log masks with 0xFF so that it shows the unsigned tag value.
                MeshLog.w("Unknown packet type ${payload[0].toInt() and 0xFF} (${payload.size} bytes) — dropped")
                IncomingPacket.Unknown
            }
        }
    }

    /**
     * Reads type 3. The bytes after the id are read as the reply layout only if a 2-byte length of
     * at most MAX_ID_LEN follows; otherwise the whole rest of the body is plain text with no reply
     * and no expiry.
     */
    private fun decodeText2(payload: ByteArray): IncomingPacket.Text2 {
        var pos = 1
        val (id, posAfterId) = readShortString(payload, pos)
        pos = posAfterId
        // Fewer than two bytes are left, so there is no room for a reply-id prefix, and whatever
        // remains (possibly nothing) is the text.
        if (pos + 2 > payload.size) {
            return IncomingPacket.Text2(id, String(payload, pos, payload.size - pos, StandardCharsets.UTF_8))
        }
        // Example: if the text "Hi" follows the id directly, its bytes 0x48 0x69 peek as 18537,
        // which is above 64, so the body is read as plain text.
        val len0 = peekShortLen(payload, pos)
        if (len0 > MAX_ID_LEN) {
            return IncomingPacket.Text2(id, String(payload, pos, payload.size - pos, StandardCharsets.UTF_8))
        }
        val (replyId, afterReplyId) = readShortString(payload, pos)
        pos = afterReplyId
        val (replyPreview, afterPreview) = readShortString(payload, pos)
        pos = afterPreview
        // Splits the remaining bytes into text and an optional trailing expiry; see
        // readOptionalExpiresAt.
        val (expiresAtMs, text) = readOptionalExpiresAt(payload, pos)
        return IncomingPacket.Text2(
            messageId = id,
            content = text,
            replyToMessageId = replyId,
            replyPreview = replyPreview,
            expiresAtMs = expiresAtMs,
        )
    }

    /**
     * Type 1: name and mime, then all remaining bytes as the file data.
     */
    private fun decodeFile(payload: ByteArray): IncomingPacket.File {
        var pos = 1
        val (fileName, posAfterName) = readShortString(payload, pos)
        pos = posAfterName
        val (mimeType, posAfterMime) = readShortString(payload, pos)
        pos = posAfterMime
        val data = payload.copyOfRange(pos, payload.size)
        return IncomingPacket.File(fileName = fileName, mimeType = mimeType, data = data)
    }

    /**
     * Reads type 4, using the same length test as decodeText2 to choose between the layout with
     * reply fields and expiry and the older caption-first layout.
     */
    private fun decodeFile2(payload: ByteArray): IncomingPacket.File2 {
        var pos = 1
        val (id, posAfterId) = readShortString(payload, pos)
        pos = posAfterId
        // A reply-id length of at most MAX_ID_LEN means the reply-aware layout written by
        // encodeFile2.
        if (pos + 2 <= payload.size && peekShortLen(payload, pos) <= MAX_ID_LEN) {
            val (replyId, posAfterReply) = readShortString(payload, pos)
            pos = posAfterReply
            val (replyPreview, posAfterPreview) = readShortString(payload, pos)
            pos = posAfterPreview
            val (caption, posAfterCaption) = readShortString(payload, pos)
            pos = posAfterCaption
            val (fileName, posAfterName) = readShortString(payload, pos)
            pos = posAfterName
            val (mimeType, afterMime) = readShortString(payload, pos)
            pos = afterMime
            // The last 8 bytes become the expiry only if they look like a plausible time;
            // otherwise they stay part of the data.
            val (data, expiresAtMs) = readTrailingDataAndExpires(payload, pos)
            return IncomingPacket.File2(
                messageId = id,
                caption = caption,
                fileName = fileName,
                mimeType = mimeType,
                data = data,
                replyToMessageId = replyId,
                replyPreview = replyPreview,
                expiresAtMs = expiresAtMs,
            )
        }
        // Older layout: caption, name and mime follow the id directly, and the data runs to the
        // end with no expiry.
        val (caption, posAfterCaption) = readShortString(payload, pos)
        pos = posAfterCaption
        val (fileName, posAfterName) = readShortString(payload, pos)
        pos = posAfterName
        val (mimeType, afterMime) = readShortString(payload, pos)
        pos = afterMime
        val data = payload.copyOfRange(pos, payload.size)
        return IncomingPacket.File2(
            messageId = id,
            caption = caption,
            fileName = fileName,
            mimeType = mimeType,
            data = data,
        )
    }

    /**
     * Reads type 13 in the order encodeFile2Chunk writes it. The chunk-size field and the hash
     * flag may be missing, and decodeFile2ChunkPayload then checks that the data length matches
     * the chunk's position in the file.
     */
    private fun decodeFile2Chunk(payload: ByteArray): IncomingPacket.File2Chunk {
        var pos = 1
        val (id, posAfterId) = readShortString(payload, pos)
        pos = posAfterId
        // Index, count and total size need 4+4+8 = 16 bytes; the chunk-size field after them is
        // optional.
        if (pos + 4 + 4 + 8 > payload.size) throw IllegalArgumentException("FILE2_CHUNK za krótki")
        val chunkIndex = ByteBuffer.wrap(payload, pos, 4).int
        pos += 4
        val totalChunks = ByteBuffer.wrap(payload, pos, 4).int
        pos += 4
        val totalSize = ByteBuffer.wrap(payload, pos, 8).long
        pos += 8
        val (chunkPayloadBytes, hasChunkSize) = readChunkPayloadBytes(payload, pos)
        // The cursor moves past the chunk size only when the value was one of the two known sizes.
        pos += if (hasChunkSize) 4 else 0
        val (caption, p1) = readShortString(payload, pos)
        pos = p1
        val (fileName, p2) = readShortString(payload, pos)
        pos = p2
        val (mimeType, p3) = readShortString(payload, pos)
        pos = p3
        val (replyId, p4) = readShortString(payload, pos)
        pos = p4
        val (replyPreview, p5) = readShortString(payload, pos)
        pos = p5
        var fileSha256: ByteArray? = null
        // The hash flag is read only on chunk 0 and only when bytes remain. Here the hash is taken
        // only for flag value 1 with 32 bytes available, while decodeGroupFile2Chunk accepts any
        // non-zero flag.
        if (chunkIndex == 0 && pos < payload.size) {
            val hasHash = payload[pos++].toInt()
            if (hasHash == 1 && pos + 32 <= payload.size) {
                fileSha256 = payload.copyOfRange(pos, pos + 32)
                pos += 32
            }
        }
        val (data, expiresAtMs) = decodeFile2ChunkPayload(
            payload, pos, chunkIndex, totalChunks, totalSize, chunkPayloadBytes,
        )
        return IncomingPacket.File2Chunk(
            messageId = id,
            chunkIndex = chunkIndex,
            totalChunks = totalChunks,
            totalSize = totalSize,
            caption = caption,
            fileName = fileName,
            mimeType = mimeType,
            data = data,
            replyToMessageId = replyId,
            replyPreview = replyPreview,
            expiresAtMs = expiresAtMs,
            fileSha256 = fileSha256,
            chunkPayloadBytes = chunkPayloadBytes,
        )
    }

    /**
     * Returns the chunk size and whether its 4 bytes were consumed. If fewer than 4 bytes remain,
     * or the value is neither 262,144 nor 65,536, the default 262,144 is returned and the caller
     * does not move the cursor, so those bytes are read as the caption prefix instead.
     */
    private fun readChunkPayloadBytes(payload: ByteArray, offset: Int): Pair<Int, Boolean> {
        if (offset + 4 > payload.size) return CHUNK_PAYLOAD_BYTES to false
        val value = ByteBuffer.wrap(payload, offset, 4).int
        return when (value) {
            CHUNK_PAYLOAD_BYTES, CHUNK_PAYLOAD_BYTES_TOR -> value to true
            else -> CHUNK_PAYLOAD_BYTES to false
        }
    }

    /**
     * Reads type 5. The reply id and preview are optional: each one is read only when its peeked
     * length fits its limit (64 and 200 bytes), and otherwise defaults to "" without moving the
     * cursor.
     */
    private fun decodeBundle2(payload: ByteArray): IncomingPacket.Bundle2 {
        var pos = 1
        val (id, posAfterId) = readShortString(payload, pos)
        pos = posAfterId
        val (replyId, p1) = if (pos + 2 <= payload.size && peekShortLen(payload, pos) <= MAX_ID_LEN) {
            readShortString(payload, pos)
        } else {
            "" to pos
        }
        pos = p1
        val (replyPreview, p2) = if (pos + 2 <= payload.size && peekShortLen(payload, pos) <= 200) {
            readShortString(payload, pos)
        } else {
            "" to pos
        }
        pos = p2
        val (caption, p3) = readShortString(payload, pos)
        pos = p3
        // The count is an unsigned 16-bit value, so a corrupt body can ask for up to 65535 files.
        // The bounds check on each file's length then stops the loop.
        val count = ByteBuffer.wrap(payload, pos, 2).short.toInt() and 0xFFFF
        pos += 2
        val files = ArrayList<BundleFileEntry>(count)
        repeat(count) {
            val (fn, p) = readShortString(payload, pos)
            pos = p
            val (mime, p2) = readShortString(payload, pos)
            pos = p2
            val dataLen = ByteBuffer.wrap(payload, pos, 4).int
            pos += 4
            // This rejects negative lengths and lengths that would run past the body before
            // anything is copied.
            if (dataLen < 0 || pos + dataLen > payload.size) {
                throw IllegalArgumentException("Nieprawidłowy BUNDLE2")
            }
            val bytes = payload.copyOfRange(pos, pos + dataLen)
            pos += dataLen
            files.add(BundleFileEntry(fn, mime, bytes))
        }
        // An expiry is considered only when at least 8 bytes follow the last file. It is read from
        // the final 8 bytes of the body and kept only if isPlausibleExpiresAtMs accepts it.
        val expiresAtMs = if (pos + 8 <= payload.size) {
            val candidate = ByteBuffer.wrap(payload, payload.size - 8, 8).long
            if (isPlausibleExpiresAtMs(candidate)) candidate else 0L
        } else {
            0L
        }
        return IncomingPacket.Bundle2(
            messageId = id,
            caption = caption,
            files = files,
            replyToMessageId = replyId,
            replyPreview = replyPreview,
            expiresAtMs = expiresAtMs,
        )
    }

    /**
     * Type 12: the scope is the signed second byte, so a scope of 200 comes back as -56.
     */
    private fun decodeDelete(payload: ByteArray): IncomingPacket.Delete {
        val scope = payload[1].toInt()
        val (id) = readShortString(payload, 2)
        return IncomingPacket.Delete(scope = scope, messageId = id)
    }

    /**
     * The signal type is the packet's own type byte (6 to 10), followed by the short-prefixed call
     * id.
     */
    private fun decodeCall(payload: ByteArray): IncomingPacket.Call {
        val signalType = payload[0].toInt()
        val (id) = readShortString(payload, 1)
        return IncomingPacket.Call(signalType = signalType, callId = id)
    }

    /**
     * Type 17: call id, then the short-prefixed JSON text.
     */
    private fun decodeCallSignal(payload: ByteArray): IncomingPacket.CallSignal {
        var pos = 1
        val (id, p1) = readShortString(payload, pos)
        pos = p1
        val (json) = readShortString(payload, pos)
        return IncomingPacket.CallSignal(callId = id, json = json)
    }

    /**
     * Type 18: seq is read as unsigned 16 bits, so 0..65535, and every byte after it is audio.
     */
    private fun decodeCallAudio(payload: ByteArray): IncomingPacket.CallAudio {
        var pos = 1
        val (id, p1) = readShortString(payload, pos)
        pos = p1
        if (pos + 2 > payload.size) throw IllegalArgumentException("CALL_AUDIO za krótki")
        val seq = ByteBuffer.wrap(payload, pos, 2).short.toInt() and 0xFFFF
        pos += 2
        val data = payload.copyOfRange(pos, payload.size)
        return IncomingPacket.CallAudio(callId = id, seq = seq, audio = data)
    }

    /**
     * Type 19: call id and unsigned 16-bit seq, then either a JPEG starting immediately or an
     * 8-byte capture time followed by the JPEG.
     */
    private fun decodeCallVideo(payload: ByteArray): IncomingPacket.CallVideo {
        var pos = 1
        val (id, p1) = readShortString(payload, pos)
        pos = p1
        if (pos + 2 > payload.size) throw IllegalArgumentException("CALL_VIDEO za krótki")
        val seq = ByteBuffer.wrap(payload, pos, 2).short.toInt() and 0xFFFF
        pos += 2
        val capturedAtMs: Long
        val jpeg: ByteArray
        // Ramka bez znacznika czasu zaczyna się od razu od nagłówka JPEG (FF D8)
        if (pos + 1 < payload.size && (payload[pos].toInt() and 0xFF) == 0xFF &&
            (payload[pos + 1].toInt() and 0xFF) == 0xD8
        ) {
            capturedAtMs = 0L
            jpeg = payload.copyOfRange(pos, payload.size)
        } else {
            // The timestamped form needs all 8 bytes; a shorter body throws.
            if (pos + 8 > payload.size) throw IllegalArgumentException("CALL_VIDEO za krótki (timestamp)")
            capturedAtMs = ByteBuffer.wrap(payload, pos, 8).long
            pos += 8
            jpeg = payload.copyOfRange(pos, payload.size)
        }
        return IncomingPacket.CallVideo(callId = id, seq = seq, capturedAtMs = capturedAtMs, jpeg = jpeg)
    }

    /**
     * Type 16: call id, then a 4-byte chunk index that must be fully present.
     */
    private fun decodeChunkAck(payload: ByteArray): IncomingPacket.ChunkAck {
        var pos = 1
        val (id, p1) = readShortString(payload, pos)
        pos = p1
        if (pos + 4 > payload.size) throw IllegalArgumentException("CHUNK_ACK za krótki")
        val chunkIndex = ByteBuffer.wrap(payload, pos, 4).int
        return IncomingPacket.ChunkAck(messageId = id, chunkIndex = chunkIndex)
    }

    /**
     * A body of only the type byte means inactive; any non-zero second byte means active.
     */
    private fun decodeTyping(payload: ByteArray): IncomingPacket.Typing =
        IncomingPacket.Typing(active = payload.size > 1 && payload[1].toInt() != 0)

    /**
     * Type 14: one short-prefixed fingerprint after the type byte.
     */
    private fun decodeHello(payload: ByteArray): IncomingPacket.Hello {
        val (fp) = readShortString(payload, 1)
        return IncomingPacket.Hello(fingerprint = fp)
    }

    /**
     * Type 2: the status is the signed second byte, so values of 128 and above come back negative,
     * followed by the short-prefixed id.
     */
    private fun decodeAck(payload: ByteArray): IncomingPacket.Ack {
        val status = payload[1].toInt()
        val (id) = readShortString(payload, 2)
        return IncomingPacket.Ack(status = status, messageId = id)
    }

    /**
     * Reads a 2-byte unsigned length and decodes that many bytes as UTF-8, returning the string
     * and the position just after it. Missing bytes raise an index exception. Malformed UTF-8 does
     * not throw; bad sequences become replacement characters.
     */
    private fun readShortString(payload: ByteArray, offset: Int): Pair<String, Int> {
        val len = peekShortLen(payload, offset)
        val start = offset + 2
        val value = String(payload, start, len, StandardCharsets.UTF_8)
        return value to (start + len)
    }

    /**
     * Reads the length without moving the caller's cursor, which is what lets decoders test a
     * field before committing to a layout. ByteBuffer is big-endian by default.
     */
    private fun peekShortLen(payload: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(payload, offset, 2).short.toInt() and 0xFFFF

    /**
     * Accepts only values above a fixed lower cutoff and no more than ten years (10*365 days =
     * 315,360,000,000 ms, ignoring leap days) after the device clock. The upper bound moves with
     * the clock, so the same packet can parse differently on devices with different times.
     */
    private fun isPlausibleExpiresAtMs(candidate: Long): Boolean {
        if (candidate <= 1_577_836_800_000L) return false
        val now = System.currentTimeMillis()
        val tenYearsMs = 10L * 365L * 24L * 60L * 60L * 1000L
        return candidate <= now + tenYearsMs
    }

    /**
     * Decoding malformed UTF-8 inserts replacement characters, so re-encoding gives different
     * bytes. Byte equality after the round trip therefore means the slice is well-formed. A length
     * of zero or less counts as valid.
     */
    private fun isValidUtf8Slice(payload: ByteArray, offset: Int, length: Int): Boolean {
        if (length <= 0) return true
        val slice = payload.copyOfRange(offset, offset + length)
        val decoded = String(slice, StandardCharsets.UTF_8)
        return slice.contentEquals(decoded.toByteArray(StandardCharsets.UTF_8))
    }

    /** Tekst za pozycją `offset`: [textUtf8][opcjonalny expiresAtEpochMs, long BE]. */
    private fun readOptionalExpiresAt(payload: ByteArray, offset: Int): Pair<Long, String> {
        // Three checks decide whether the last 8 bytes are an expiry: at least 8 bytes must follow
        // the offset, the value must be plausible, and the bytes before it must be valid UTF-8. If
        // any check fails, the whole tail is text and the expiry is 0. Example: 5 text bytes plus
        // a plausible 8-byte time return that time and the 5-byte text.
        val trailingLen = payload.size - offset
        if (trailingLen < 8) {
            return 0L to String(payload, offset, payload.size - offset, StandardCharsets.UTF_8)
        }
        val candidate = ByteBuffer.wrap(payload, payload.size - 8, 8).long
        if (!isPlausibleExpiresAtMs(candidate)) {
            return 0L to String(payload, offset, payload.size - offset, StandardCharsets.UTF_8)
        }
        val textLen = trailingLen - 8
        if (!isValidUtf8Slice(payload, offset, textLen)) {
            return 0L to String(payload, offset, payload.size - offset, StandardCharsets.UTF_8)
        }
        val text = String(payload, offset, textLen, StandardCharsets.UTF_8)
        return candidate to text
    }

    /**
     * Type bytes for group packets. Encoders write them with toByte and decode matches them as
     * ints, so each must stay below 128 and distinct from the one-to-one tags used above.
     */
    private const val GROUP_TEXT2 = 20
    private const val GROUP_SYNC_REQ = 21
    private const val GROUP_SYNC_RSP = 22
    private const val GROUP_FILE2 = 23
    private const val GROUP_FILE2_CHUNK = 29
    private const val GROUP_TEXT2_META = 25
    private const val GROUP_INVITE = 26
    private const val GROUP_INVITE_RSP = 27
    private const val GROUP_MEMBER_SYNC = 28

    /**
     * Type 20: after group, message and sender comes the timestamp, which defaults to 0 when fewer
     * than 8 bytes remain, and then the rest of the body is the unprefixed text.
     */
    private fun decodeGroupText2(payload: ByteArray): IncomingPacket.GroupText2 {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val (mid, p2) = readShortString(payload, pos); pos = p2
        val (fp, p3) = readShortString(payload, pos); pos = p3
        val (sn, p4) = readShortString(payload, pos); pos = p4
        val ts = if (pos + 8 <= payload.size) ByteBuffer.wrap(payload, pos, 8).long else 0L
        pos += 8
        val text = String(payload, pos, payload.size - pos, StandardCharsets.UTF_8)
        return IncomingPacket.GroupText2(
            groupId = gid,
            messageId = mid,
            senderFingerprint = fp,
            senderName = sn,
            logicalTimestamp = ts,
            content = text,
        )
    }

    /**
     * Type 25: the text is short-prefixed, and the message type, reply id and preview follow only
     * if bytes remain. Missing or blank values become "TEXT" or null, mirroring what
     * encodeGroupText2 sends when they are absent.
     */
    private fun decodeGroupText2Meta(payload: ByteArray): IncomingPacket.GroupText2 {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val (mid, p2) = readShortString(payload, pos); pos = p2
        val (fp, p3) = readShortString(payload, pos); pos = p3
        val (sn, p4) = readShortString(payload, pos); pos = p4
        val ts = ByteBuffer.wrap(payload, pos, 8).long
        pos += 8
        val (text, p5) = readShortString(payload, pos); pos = p5
        // Each trailing field is optional, so a shorter body from a sender that stops after the
        // text still decodes.
        val (messageType, p6) = if (pos < payload.size) readShortString(payload, pos) else "TEXT" to pos
        pos = p6
        val (replyId, p7) = if (pos < payload.size) readShortString(payload, pos) else "" to pos
        pos = p7
        val (replyPreview) = if (pos < payload.size) readShortString(payload, pos) else "" to pos
        return IncomingPacket.GroupText2(
            groupId = gid,
            messageId = mid,
            senderFingerprint = fp,
            senderName = sn,
            logicalTimestamp = ts,
            content = text,
            messageType = messageType.ifBlank { "TEXT" },
            replyToMessageId = replyId.ifBlank { null },
            replyPreview = replyPreview.ifBlank { null },
        )
    }

    /**
     * Type 23 in encodeGroupFile2 order. Every field up to the mime type is mandatory, the data is
     * the rest of the body, and blank reply values become null.
     */
    private fun decodeGroupFile2(payload: ByteArray): IncomingPacket.GroupFile2 {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val (mid, p2) = readShortString(payload, pos); pos = p2
        val (fp, p3) = readShortString(payload, pos); pos = p3
        val (sn, p4) = readShortString(payload, pos); pos = p4
        val ts = ByteBuffer.wrap(payload, pos, 8).long
        pos += 8
        val (replyId, p5) = readShortString(payload, pos); pos = p5
        val (replyPreview, p6) = readShortString(payload, pos); pos = p6
        val (caption, p7) = readShortString(payload, pos); pos = p7
        val (fileName, p8) = readShortString(payload, pos); pos = p8
        val (mimeType, p9) = readShortString(payload, pos); pos = p9
        val data = payload.copyOfRange(pos, payload.size)
        return IncomingPacket.GroupFile2(
            groupId = gid,
            messageId = mid,
            senderFingerprint = fp,
            senderName = sn,
            logicalTimestamp = ts,
            caption = caption,
            fileName = fileName,
            mimeType = mimeType,
            data = data,
            replyToMessageId = replyId.ifBlank { null },
            replyPreview = replyPreview.ifBlank { null },
        )
    }

    /**
     * Type 21: when the fields are missing, the timestamp defaults to 0 and the limit to 50. A
     * limit that is present is returned as read, in the range 0..65535.
     */
    private fun decodeGroupSyncReq(payload: ByteArray): IncomingPacket.GroupSyncReq {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val after = if (pos + 8 <= payload.size) ByteBuffer.wrap(payload, pos, 8).long else 0L
        pos += 8
        val limit = if (pos + 2 <= payload.size) {
            ByteBuffer.wrap(payload, pos, 2).short.toInt() and 0xFFFF
        } else {
            50
        }
        return IncomingPacket.GroupSyncReq(groupId = gid, afterLogicalTimestamp = after, limit = limit)
    }

    /**
     * Type 22: reads up to count entries. An entry that runs past the body is skipped, and any
     * fields missing at the end of an entry keep their defaults.
     */
    private fun decodeGroupSyncRsp(payload: ByteArray): IncomingPacket.GroupSyncRsp {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val count = if (pos + 2 <= payload.size) {
            ByteBuffer.wrap(payload, pos, 2).short.toInt() and 0xFFFF
        } else {
            0
        }
        pos += 2
        val list = ArrayList<GroupSyncEntry>(count)
        repeat(count) {
            // return@repeat only ends the current iteration. Once the body is exhausted, every
            // later iteration also hits these checks and adds nothing.
            if (pos + 2 > payload.size) return@repeat
            val (mid, p2a) = readShortString(payload, pos); pos = p2a
            val (fp, p2b) = readShortString(payload, pos); pos = p2b
            val (sn, p2c) = readShortString(payload, pos); pos = p2c
            val ts = if (pos + 8 <= payload.size) ByteBuffer.wrap(payload, pos, 8).long else 0L
            pos += 8
            if (pos + 2 > payload.size) return@repeat
            // The content length is bounds-checked before decoding, so a truncated entry is
            // dropped instead of throwing here.
            val cLen = peekShortLen(payload, pos)
            val cStart = pos + 2
            if (cStart + cLen > payload.size) return@repeat
            val content = String(payload, cStart, cLen, StandardCharsets.UTF_8)
            pos = cStart + cLen
            var messageType = "TEXT"
            var attachmentName: String? = null
            var mimeType: String? = null
            var replyToMessageId: String? = null
            var replyPreview: String? = null
            // The five trailing fields are read only while bytes remain. Blank values become
            // "TEXT" for the type and null for the others.
            if (pos < payload.size) {
                val (mt, next) = readShortString(payload, pos)
                pos = next
                messageType = mt.ifBlank { "TEXT" }
            }
            if (pos < payload.size) {
                val (an, next) = readShortString(payload, pos)
                pos = next
                attachmentName = an.ifBlank { null }
            }
            if (pos < payload.size) {
                val (mime, next) = readShortString(payload, pos)
                pos = next
                mimeType = mime.ifBlank { null }
            }
            if (pos < payload.size) {
                val (rid, next) = readShortString(payload, pos)
                pos = next
                replyToMessageId = rid.ifBlank { null }
            }
            if (pos < payload.size) {
                val (rpv, next) = readShortString(payload, pos)
                pos = next
                replyPreview = rpv.ifBlank { null }
            }
            list.add(
                GroupSyncEntry(
                    messageId = mid,
                    senderFingerprint = fp,
                    senderName = sn,
                    logicalTimestamp = ts,
                    content = content,
                    messageType = messageType,
                    attachmentName = attachmentName,
                    mimeType = mimeType,
                    replyToMessageId = replyToMessageId,
                    replyPreview = replyPreview,
                ),
            )
        }
        return IncomingPacket.GroupSyncRsp(groupId = gid, messages = list)
    }

    /**
     * Type 26: four short-prefixed strings in the order encodeGroupInvite writes them.
     */
    private fun decodeGroupInvite(payload: ByteArray): IncomingPacket.GroupInvite {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val (gn, p2) = readShortString(payload, pos); pos = p2
        val (cf, p3) = readShortString(payload, pos); pos = p3
        val (cn) = readShortString(payload, pos)
        return IncomingPacket.GroupInvite(
            groupId = gid,
            groupName = gn,
            creatorFingerprint = cf,
            creatorName = cn,
        )
    }

    /**
     * Type 27: a missing flag byte counts as declined, and any non-zero byte counts as accepted.
     */
    private fun decodeGroupInviteRsp(payload: ByteArray): IncomingPacket.GroupInviteRsp {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val (fp, p2) = readShortString(payload, pos); pos = p2
        val accepted = pos < payload.size && payload[pos].toInt() != 0
        return IncomingPacket.GroupInviteRsp(
            groupId = gid,
            memberFingerprint = fp,
            accepted = accepted,
        )
    }

    /**
     * Type 29: every header field, including the chunk size, is mandatory here and is read as is.
     * The hash is read only on chunk 0, and the data is simply the rest of the body, with no
     * expiry field.
     */
    private fun decodeGroupFile2Chunk(payload: ByteArray): IncomingPacket.GroupFile2Chunk {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val (mid, p2) = readShortString(payload, pos); pos = p2
        val (fp, p3) = readShortString(payload, pos); pos = p3
        val (sn, p4) = readShortString(payload, pos); pos = p4
        val ts = ByteBuffer.wrap(payload, pos, 8).long
        pos += 8
        val chunkIndex = ByteBuffer.wrap(payload, pos, 4).int
        pos += 4
        val totalChunks = ByteBuffer.wrap(payload, pos, 4).int
        pos += 4
        val totalSize = ByteBuffer.wrap(payload, pos, 8).long
        pos += 8
        val chunkPayloadBytes = ByteBuffer.wrap(payload, pos, 4).int
        pos += 4
        val (caption, p5) = readShortString(payload, pos); pos = p5
        val (fileName, p6) = readShortString(payload, pos); pos = p6
        val (mimeType, p7) = readShortString(payload, pos); pos = p7
        val (replyId, p8) = readShortString(payload, pos); pos = p8
        val (replyPreview, p9) = readShortString(payload, pos); pos = p9
        var fileSha256: ByteArray? = null
        if (chunkIndex == 0 && pos < payload.size) {
            // Any non-zero flag counts as a hash, provided 32 bytes remain.
            val hasHash = payload[pos++].toInt() != 0
            if (hasHash && pos + 32 <= payload.size) {
                fileSha256 = payload.copyOfRange(pos, pos + 32)
                pos += 32
            }
        }
        val data = payload.copyOfRange(pos, payload.size)
        return IncomingPacket.GroupFile2Chunk(
            groupId = gid,
            messageId = mid,
            senderFingerprint = fp,
            senderName = sn,
            logicalTimestamp = ts,
            chunkIndex = chunkIndex,
            totalChunks = totalChunks,
            totalSize = totalSize,
            caption = caption,
            fileName = fileName,
            mimeType = mimeType,
            data = data,
            replyToMessageId = replyId.ifBlank { null },
            replyPreview = replyPreview.ifBlank { null },
            fileSha256 = fileSha256,
            chunkPayloadBytes = chunkPayloadBytes,
        )
    }

    /**
     * Type 28: reads up to count fingerprints, stops quietly at the end of the body, and leaves
     * out blank entries.
     */
    private fun decodeGroupMemberSync(payload: ByteArray): IncomingPacket.GroupMemberSync {
        var pos = 1
        val (gid, p1) = readShortString(payload, pos); pos = p1
        val count = if (pos + 2 <= payload.size) {
            ByteBuffer.wrap(payload, pos, 2).short.toInt() and 0xFFFF
        } else {
            0
        }
        pos += 2
        val fps = ArrayList<String>(count)
        repeat(count) {
            if (pos >= payload.size) return@repeat
            val (fp, next) = readShortString(payload, pos)
            pos = next
            if (fp.isNotBlank()) fps.add(fp)
        }
        return IncomingPacket.GroupMemberSync(groupId = gid, memberFingerprints = fps)
    }

    /**
     * Computes where the chunk sits in the file and how many data bytes it must hold. The body has
     * to end exactly there, or 8 bytes later on chunk 0. Example: for totalSize 600,000 and a
     * chunk size of 262,144, chunk 2 starts at 524,288 and must carry min(262,144, 75,712) =
     * 75,712 bytes.
     */
    private fun decodeFile2ChunkPayload(
        payload: ByteArray,
        dataStart: Int,
        chunkIndex: Int,
        totalChunks: Int,
        totalSize: Long,
        chunkPayloadBytes: Int,
    ): Pair<ByteArray, Long> {
        require(chunkIndex in 0 until totalChunks) { "Nieprawidłowy indeks chunka" }
        val offset = chunkIndex.toLong() * chunkPayloadBytes
        // The offset must fall inside the file, so an index past the last real chunk is rejected
        // even when it is below totalChunks.
        require(offset < totalSize) { "FILE2_CHUNK offset poza plikiem" }
        val expectedLen = minOf(chunkPayloadBytes.toLong(), totalSize - offset).toInt()
        require(expectedLen > 0) { "FILE2_CHUNK pusty" }
        val dataEnd = dataStart + expectedLen
        require(dataEnd <= payload.size) {
            "FILE2_CHUNK za krótki ($dataEnd > ${payload.size})"
        }
        var expiresAtMs = 0L
        when {
            // Only chunk 0 may carry an expiry, and only as exactly 8 bytes after the data. The
            // value must be above 1,000,000,000,000, and any other trailing length throws an
            // IllegalStateException through error.
            chunkIndex == 0 && dataEnd + 8 == payload.size -> {
                expiresAtMs = ByteBuffer.wrap(payload, dataEnd, 8).long
                require(expiresAtMs > 1_000_000_000_000L) { "Nieprawidłowy expiresAt" }
            }
            dataEnd == payload.size -> Unit
            else -> error("FILE2_CHUNK nieoczekiwana długość (chunk $chunkIndex)")
        }
        val data = payload.copyOfRange(dataStart, dataEnd)
        return data to expiresAtMs
    }

    /**
     * Used by the type 4 layout. The last 8 bytes become the expiry only if there are at least 8
     * bytes of data and the value is plausible; otherwise every byte from dataStart is data and
     * the expiry is 0.
     */
    private fun readTrailingDataAndExpires(payload: ByteArray, dataStart: Int): Pair<ByteArray, Long> {
        if (payload.size - dataStart >= 8) {
            val candidate = ByteBuffer.wrap(payload, payload.size - 8, 8).long
            if (isPlausibleExpiresAtMs(candidate)) {
                val data = payload.copyOfRange(dataStart, payload.size - 8)
                return data to candidate
            }
        }
        val data = payload.copyOfRange(dataStart, payload.size)
        return data to 0L
    }

    /**
     * Writes a 2-byte big-endian length and the bytes, then returns the position after them, which
     * is how the encoders chain fields. The caller must have sized body for both. Lengths above
     * 65535 would be stored modulo 65536, which is what the MAX_ID_LEN and MAX_META_LEN checks
     * guard against.
     */
    private fun writeShortPrefixed(body: ByteArray, offset: Int, bytes: ByteArray): Int {
        ByteBuffer.wrap(body, offset, 2).putShort(bytes.size.toShort())
        var pos = offset + 2
        System.arraycopy(bytes, 0, body, pos, bytes.size)
        pos += bytes.size
        return pos
    }

    /**
     * Public entry point for framing a body built outside the encoders; it applies the same size
     * limit.
     */
    fun wrapBody(body: ByteArray): ByteArray = wrap(body)

    /**
     * The in-memory inverse of wrap. It requires a length that is positive, at most
     * MAX_PACKET_BYTES and exactly equal to the bytes after the prefix, and returns the body that
     * decode expects.
     */
    fun unwrapBody(packet: ByteArray): ByteArray {
        if (packet.size < 4) throw IllegalArgumentException("Pakiet za krótki")
        val length = ByteBuffer.wrap(packet).int
        if (length <= 0 || length > MAX_PACKET_BYTES || packet.size != 4 + length) {
            throw IllegalArgumentException("Nieprawidłowy pakiet")
        }
        return packet.copyOfRange(4, packet.size)
    }

    /** Ponowne opakowanie ciała w ramkę z długością. */
    fun rewrapBody(body: ByteArray): ByteArray = wrap(body)

    /**
     * Prepends the body length as a big-endian 4-byte int. Bodies larger than MAX_PACKET_BYTES
     * throw, which is how every encoder enforces the frame limit.
     */
    private fun wrap(body: ByteArray): ByteArray {
        if (body.size > MAX_PACKET_BYTES) throw IllegalArgumentException("Pakiet za duży")
        val packet = ByteArray(4 + body.size)
        ByteBuffer.wrap(packet).putInt(body.size)
        System.arraycopy(body, 0, packet, 4, body.size)
        return packet
    }

    @Throws(IOException::class)
    fun writePacket(
        output: OutputStream,
        packet: ByteArray,
        onProgress: ((written: Int, total: Int) -> Unit)? = null,
    ) {
        // A frame shorter than its own prefix is rejected before anything is written.
        if (packet.size < 4) throw IllegalArgumentException("Pakiet za krótki")
        val total = packet.size
        // Without a callback, or below 32 KiB, the packet goes out in one write and any callback
        // fires once with (total, total). Otherwise it is written in 16 KiB slices with a callback
        // after each. Example: 40,000 bytes go out as 16,384 + 16,384 + 7,232, reporting 16,384,
        // 32,768 and 40,000.
        if (onProgress == null || total < NETWORK_PROGRESS_THRESHOLD_BYTES) {
            output.write(packet)
            onProgress?.invoke(total, total)
        } else {
            var offset = 0
            val chunk = 16 * 1024
            while (offset < total) {
                val len = minOf(chunk, total - offset)
                output.write(packet, offset, len)
                offset += len
                onProgress(offset, total)
            }
        }
        // The flush runs after the last slice so that a buffered stream actually sends the packet
        // before writePacket returns.
        output.flush()
    }

    /**
     * Reads one frame and returns its body without the prefix. It returns null at end of stream,
     * when the stream ends mid-frame, or when the announced length is zero, negative or above
     * MAX_PACKET_BYTES, so the caller cannot tell these cases apart. The reported total is the
     * body length, which leaves out the 4 prefix bytes that writePacket's total includes.
     */
    fun readPacket(input: InputStream, onReceiveProgress: ((received: Int, total: Int) -> Unit)? = null): ByteArray? {
        val lenBuf = ByteArray(4)
        if (!readFully(input, lenBuf)) return null
        val length = ByteBuffer.wrap(lenBuf).int
        if (length <= 0 || length > MAX_PACKET_BYTES) return null
        // For large packets, an initial (0, length) is reported before any body bytes arrive.
        onReceiveProgress?.takeIf { length >= NETWORK_PROGRESS_THRESHOLD_BYTES }?.invoke(0, length)
        val payload = ByteArray(length)
        if (!readFully(input, payload) { received ->
                if (length >= NETWORK_PROGRESS_THRESHOLD_BYTES) {
                    onReceiveProgress?.invoke(received, length)
                }
            }) return null
        return payload
    }

    /**
     * Fills the whole buffer and returns false if the stream ends first. Any bytes already read
     * are then abandoned. onProgress receives the running count after each read.
     */
    private fun readFully(
        input: InputStream,
        buffer: ByteArray,
        onProgress: ((Int) -> Unit)? = null,
    ): Boolean {
        var offset = 0
        while (offset < buffer.size) {
            // InputStream.read may return fewer bytes than asked for, so the loop keeps reading
            // into the remaining part of the buffer until it is full.
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read == -1) return false
            offset += read
            onProgress?.invoke(offset)
        }
        return true
    }
}
