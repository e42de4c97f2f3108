/*
 * decodeBase64 is the single gate for every helper here: trimmed text must decode with NO_WRAP to
 * exactly 32 bytes. Blank input, malformed Base64 or any other length yields null, which
 * normalizeBase64 and fingerprint pass through.
 */
package com.beldalor.crypto

import android.util.Base64

/** Validates Base64 X25519 public keys (32 bytes). */
object PublicKeyCodec {
    fun decodeBase64(value: String): ByteArray? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        return try {
            val bytes = Base64.decode(trimmed, Base64.NO_WRAP)
            if (bytes.size == 32) bytes else null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun isValid(value: String): Boolean =
        decodeBase64(value) != null && !KeyFingerprint.looksLikeFingerprint(value)

    /**
     * Re-encoding gives one NO_WRAP form for the same key bytes.
     */
    fun normalizeBase64(value: String): String? =
        decodeBase64(value)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /** Fingerprint display for a valid Base64 public key. */
    fun fingerprint(value: String): String? =
        decodeBase64(value)?.let { KeyFingerprint.ofPublicKey(it) }
}
