package com.beldalor.crypto

import java.security.MessageDigest

object KeyFingerprint {
    /**
     * SHA-256 fingerprint of the public key: the first 8 digest bytes shown as
     * space-separated hex pairs (16 hex digits).
     */
    fun ofPublicKey(publicKeyBytes: ByteArray): String {
        require(publicKeyBytes.size == 32) { "X25519 public key must be 32 bytes" }
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKeyBytes)
        // 8 bytes give 8 uppercase pairs, e.g. "3A 0F 9C 11 …", 23 characters in all.
        return digest.copyOfRange(0, 8).joinToString(" ") { "%02X".format(it) }
    }

    fun normalizeFingerprint(input: String): String? {
        // Case and every non-hex character are dropped, so "3a0f-9c11…" and "3A 0F 9C 11 …" give
        // the same result.
        val compact = input.uppercase().replace(Regex("[^0-9A-F]"), "")
        if (compact.length != 16) return null
        return compact.chunked(2).joinToString(" ")
    }

    fun matches(displayed: String, other: String): Boolean {
        val a = normalizeFingerprint(displayed) ?: return false
        val b = normalizeFingerprint(other) ?: return false
        return a == b
    }

    /** True when [input] is a fingerprint-looking string, not a full Base64 public key. */
    fun looksLikeFingerprint(input: String): Boolean {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return false
        // Text that decodes as a 32-byte key is never treated as a fingerprint, even if it holds
        // exactly 16 hex digits.
        if (PublicKeyCodec.decodeBase64(trimmed) != null) return false
        return normalizeFingerprint(trimmed) != null
    }
}
