/*
 * Tests the identity and crypto layer on Robolectric, with the stub keystore provider installed
 * before each test. IdentityManager must keep one key across instances on the same preferences.
 * Two identities on separate preferences must derive the same shared secret, and each side's
 * SessionCrypto must open what the other seals, for message bodies and voice frames alike.
 * ContactQrPayload must survive its URI form with or without endpoints, and refuse a non-URI, a
 * wrong scheme, version 2 or a blank key.
 */
package com.beldalor.crypto

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: these classes need only a Context, not the whole app with its network.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CryptoTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeystore() {
        AndroidKeyStoreProvider.install()
    }

    @Test
    fun identityIsCreatedOnceAndReloadedUnchanged() {
        // The second instance must load the stored key rather than make a new one.
        val first = IdentityManager(context)
        val second = IdentityManager(context)
        assertEquals(first.publicKeyBase64, second.publicKeyBase64)
        assertEquals(first.fingerprint, second.fingerprint)
        // The stored fingerprint must equal the one derived from the public key bytes.
        assertEquals(KeyFingerprint.ofPublicKey(first.publicKeyBytes), second.fingerprint)
    }

    @Test
    fun twoIdentitiesShareASessionKeyAndFramesRoundTrip() {
        val alice = IdentityManager(context)
        // A second device: the same code on preferences of its own.
        val bob = IdentityManager(
            object : ContextWrapper(context) {
                // Returning itself keeps calls through getApplicationContext on the prefixed
                // preferences too.
                override fun getApplicationContext(): Context = this
                override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                    super.getSharedPreferences("bob_$name", mode)
            },
        )
        // Distinct keys show that the prefixed preferences gave Bob an identity of his own.
        assertNotEquals(alice.publicKeyBase64, bob.publicKeyBase64)
        // Each side's secret comes from its own private key and the other's public key, and the
        // two must match byte for byte.
        assertArrayEquals(alice.sharedSecret(bob.publicKeyBytes), bob.sharedSecret(alice.publicKeyBytes))

        val aliceSide = SessionCrypto(alice, bob.publicKeyBase64)
        val bobSide = SessionCrypto(bob, alice.publicKeyBase64)
        val plain = "hello over tcp".toByteArray()
        val frame = aliceSide.encryptBody(plain)
        // The sealed frame must differ from the plain bytes.
        assertNotEquals(plain.toList(), frame.toList())
        assertArrayEquals(plain, bobSide.decryptBody(frame))
        // A flipped ciphertext byte fails authentication.
        frame[frame.size - 1] = (frame[frame.size - 1].toInt() xor 1).toByte()
        // logErrors = false keeps this expected failure out of the log.
        assertNull(bobSide.decryptBody(frame, logErrors = false))
        // With a key, a body that is not a sealed frame is refused, not passed on as plain text.
        assertNull(bobSide.decryptBody("clear".toByteArray(), logErrors = false))

        // Bob seals the frame with a call id and sequence number, and Alice opens it with the same
        // pair.
        val voice = bobSide.encryptVoiceFrame("call-1", 7, plain)
        assertArrayEquals(plain, aliceSide.decryptVoiceFrame("call-1", 7, voice))
        // The other side's frame with the same call id and seq is sealed under another nonce.
        assertNotEquals(voice.toList(), aliceSide.encryptVoiceFrame("call-1", 7, plain).toList())
    }

    @Test
    fun contactQrPayloadRoundTripsAndMalformedUrisAreRefused() {
        val payload = ContactQrPayload(
            name = "Ala Kowalska",
            publicKey = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=",
            lanEndpoint = "192.168.1.20:47000",
            fingerprint = "3A 0F 9C 11 22 33 44 55",
            onionEndpoint = "abc.onion:47001",
        )
        assertEquals(payload, ContactQrPayload.fromUriString(payload.toUriString()))
        val noEndpoints = payload.copy(lanEndpoint = null, onionEndpoint = null)
        assertEquals(noEndpoints, ContactQrPayload.fromUriString(noEndpoints.toUriString()))

        assertNull(ContactQrPayload.fromUriString("not a uri at all"))
        // A wrong scheme, version 2 and a key that is only a space are each refused.
        assertNull(ContactQrPayload.fromUriString("https://contact?v=1&name=A&pubkey=K&fp=F"))
        assertNull(ContactQrPayload.fromUriString("beldalor://contact?v=2&name=A&pubkey=K&fp=F"))
        assertNull(ContactQrPayload.fromUriString("beldalor://contact?v=1&name=A&pubkey=%20&fp=F"))
    }
}
