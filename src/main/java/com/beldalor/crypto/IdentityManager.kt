/*
 * Keeps a single X25519 identity in encrypted shared preferences. The init block loads the stored
 * private and public key, or generates and saves a new pair when they are absent. From the public
 * key it derives the raw bytes, a Base64 string and the KeyFingerprint display form. sharedSecret
 * combines the private key with a peer's 32-byte public key by X25519 agreement.
 */
package com.beldalor.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class IdentityManager(context: Context) {
    private val prefs: SharedPreferences

    private val privateKey: X25519PrivateKeyParameters
    private val publicKey: X25519PublicKeyParameters

    val publicKeyBytes: ByteArray
    val publicKeyBase64: String
    val fingerprint: String

    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Preference names are encrypted with AES-256-SIV and values with AES-256-GCM, under a
        // master key held in the Android Keystore through MasterKey.
        prefs = EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

        val storedPrivate = prefs.getString(KEY_PRIVATE, null)
        val storedPublic = prefs.getString(KEY_PUBLIC, null)

        // Both entries must exist; if either is missing, a fresh pair overwrites them, so the
        // fingerprint changes.
        if (storedPrivate != null && storedPublic != null) {
            privateKey = X25519PrivateKeyParameters(Base64.decode(storedPrivate, Base64.NO_WRAP), 0)
            publicKey = X25519PublicKeyParameters(Base64.decode(storedPublic, Base64.NO_WRAP), 0)
        } else {
            val keyPair = generateKeyPair()
            privateKey = keyPair.private as X25519PrivateKeyParameters
            publicKey = keyPair.public as X25519PublicKeyParameters

            // apply() writes in the background; this instance uses the in-memory keys regardless.
            prefs.edit()
                .putString(KEY_PRIVATE, Base64.encodeToString(privateKey.encoded, Base64.NO_WRAP))
                .putString(KEY_PUBLIC, Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP))
                .apply()
        }

        publicKeyBytes = publicKey.encoded
        publicKeyBase64 = Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP)
        fingerprint = KeyFingerprint.ofPublicKey(publicKeyBytes)
    }

    fun sharedSecret(peerPublicKeyBytes: ByteArray): ByteArray {
        // A wrong length fails here with IllegalArgumentException.
        require(peerPublicKeyBytes.size == 32) { "Peer public key must be 32 bytes" }
        val agreement = X25519Agreement()
        agreement.init(privateKey)
        // agreementSize is 32 bytes for X25519, and the raw shared secret is returned without
        // hashing.
        val out = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKeyBytes, 0), out, 0)
        return out
    }

    private fun generateKeyPair(): AsymmetricCipherKeyPair {
        val generator = X25519KeyPairGenerator()
        generator.init(X25519KeyGenerationParameters(SecureRandom()))
        return generator.generateKeyPair()
    }

    companion object {
        private const val PREFS_NAME = "beldalor_identity"
        private const val KEY_PRIVATE = "private_key_raw"
        private const val KEY_PUBLIC = "public_key_raw"
    }
}
