package com.beldalor.util

import java.security.MessageDigest

/** SHA-256 digests that check a reassembled file against the hash its sender announced. */
object FileHashUtil {
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * A sender that announced no hash (null) is trusted as before; otherwise the digests are
     * compared in constant time.
     */
    fun matches(expected: ByteArray?, actual: ByteArray): Boolean =
        expected == null || MessageDigest.isEqual(expected, actual)

    /** Lowercase hex for log lines; a missing hash shows as "none". */
    fun toHex(bytes: ByteArray?): String =
        bytes?.joinToString("") { "%02x".format(it) } ?: "none"
}
