/*
 * Encrypts message bodies and voice frames with AES-GCM under one key. The key is derived at
 * construction from an identity shared secret with the peer's Base64 public key. Without a usable
 * peer key the key stays null, and both encrypt methods return their input unchanged. Bodies carry
 * a random nonce in the framed output. Voice frames carry none, so each side rebuilds it from the
 * call id, the sender's key and the sequence number.
 */
package com.beldalor.crypto

import com.beldalor.util.MeshLog

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * End-to-end encryption for the TCP message path using IdentityManager keys.
 *
 * Body format: [version=0x0B][12-byte nonce][AES-GCM ciphertext+tag]
 */
class SessionCrypto(
    identityManager: IdentityManager,
    peerPublicKeyBase64: String?
) {
    /**
     * Null when no peer key was given or it failed to decode; isEnabled reports exactly this.
     */
    private val tcpKey: SecretKeySpec?
    private val nonceRandom = SecureRandom()
    private val ownPublicKey = identityManager.publicKeyBytes
    /**
     * Serves as the sender key for nonces of incoming voice frames; it is an empty array when no
     * peer key is given.
     */
    private val peerPublicKey = peerPublicKeyBase64?.let { PublicKeyCodec.decodeBase64(it) } ?: ByteArray(0)

    val isEnabled: Boolean get() = tcpKey != null

    init {
        // The shared secret is expanded with HKDF-SHA256, using no salt and TCP_INFO as info, into
        // 32 bytes, so the key is AES-256.
        tcpKey = peerPublicKeyBase64?.let { peerB64 ->
            val peerPublic = PublicKeyCodec.decodeBase64(peerB64) ?: return@let null
            val shared = identityManager.sharedSecret(peerPublic)
            SecretKeySpec(hkdf(shared, TCP_INFO), "AES")
        }
    }

    fun encryptBody(plaintext: ByteArray): ByteArray {
        val key = tcpKey ?: return plaintext
        val nonce = ByteArray(NONCE_LEN).apply {
            nonceRandom.nextBytes(this)
        }
        val ciphertext = aesGcmEncrypt(key, nonce, plaintext)
        return ByteArray(1 + NONCE_LEN + ciphertext.size).also { out ->
            out[0] = PROTOCOL_VERSION
            System.arraycopy(nonce, 0, out, 1, NONCE_LEN)
            System.arraycopy(ciphertext, 0, out, 1 + NONCE_LEN, ciphertext.size)
        }
    }

    fun decryptBody(body: ByteArray, logErrors: Boolean = true): ByteArray? {
        // An empty or unversioned body is returned as is only when there is no key; with a key it
        // is rejected as null.
        if (body.isEmpty() || body[0] != PROTOCOL_VERSION) {
            return if (tcpKey != null) null else body
        }
        val key = tcpKey ?: return null
        // The version byte, 12-byte nonce and 16-byte tag plus at least one ciphertext byte give 1
        // + 12 + 16 + 1 = 30 bytes.
        val minLen = 1 + NONCE_LEN + GCM_TAG_LEN + 1
        if (body.size < minLen) {
            return null
        }
        val nonce = body.copyOfRange(1, 1 + NONCE_LEN)
        val ciphertext = body.copyOfRange(1 + NONCE_LEN, body.size)
        return try {
            aesGcmDecrypt(key, nonce, ciphertext)
        } catch (e: Exception) {
            if (logErrors) {
                MeshLog.e("E2E decrypt failed", e)
            }
            null
        }
    }

    fun encryptVoiceFrame(callId: String, seq: Int, pcm: ByteArray): ByteArray {
        val key = tcpKey ?: return pcm
        val nonce = voiceNonce(callId, ownPublicKey, seq)
        return aesGcmEncrypt(key, nonce, pcm)
    }

    fun decryptVoiceFrame(callId: String, seq: Int, cipher: ByteArray): ByteArray? {
        val key = tcpKey ?: return cipher
        // The peer's key stands in for the sender here, matching the own key the peer used in
        // encryptVoiceFrame.
        val nonce = voiceNonce(callId, peerPublicKey, seq)
        return try {
            aesGcmDecrypt(key, nonce, cipher)
        } catch (e: Exception) {
            MeshLog.e("Voice E2E decrypt failed seq=$seq", e)
            null
        }
    }

    // Both sides of a call share the key and count seq from 0, so the sender's public key goes into
    // the nonce to keep the two directions apart.
    private fun voiceNonce(callId: String, senderPublicKey: ByteArray, seq: Int): ByteArray {
        // Bytes 0..7 are the first eight bytes of SHA-256 over senderPublicKey followed by callId
        // in UTF-8, and bytes 8..11 hold seq big-endian; for seq = 258 they are 00 00 01 02.
        val hash = MessageDigest.getInstance("SHA-256").apply { update(senderPublicKey) }
            .digest(callId.toByteArray(StandardCharsets.UTF_8))
        return ByteArray(NONCE_LEN).also { nonce ->
            System.arraycopy(hash, 0, nonce, 0, 8)
            ByteBuffer.wrap(nonce, 8, 4).putInt(seq)
        }
    }

    private fun aesGcmEncrypt(key: SecretKeySpec, nonce: ByteArray, plain: ByteArray): ByteArray {
        // A fresh Cipher is made on each call, so calls share no cipher state.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
        return cipher.doFinal(plain)
    }

    private fun aesGcmDecrypt(key: SecretKeySpec, nonce: ByteArray, cipherBytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
        return cipher.doFinal(cipherBytes)
    }

    private fun hkdf(sharedSecret: ByteArray, info: String): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(sharedSecret, null, info.toByteArray(StandardCharsets.UTF_8)))
        return ByteArray(32).also { hkdf.generateBytes(it, 0, it.size) }
    }

    companion object {
        private const val PROTOCOL_VERSION: Byte = 0x0B
        private const val NONCE_LEN = 12
        private const val GCM_TAG_BITS = 128
        /**
         * Must equal GCM_TAG_BITS / 8; decryptBody uses it for its minimum length.
         */
        private const val GCM_TAG_LEN = 16
        private const val TCP_INFO = "beldalor-tcp-v1"
    }
}
