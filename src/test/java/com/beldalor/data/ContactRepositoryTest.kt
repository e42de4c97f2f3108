/*
 * Tests ContactRepository against the Room database from DataLayerTest. The first test adds
 * contacts from a QR payload, by hand with a key, and by hand with an onion address. It then
 * checks the lookups and the refusals: a key with another key's fingerprint, a blank name, and a
 * repeated address and port. The second test renames, edits, mutes and deletes a contact, and
 * checks that deleting also removes its messages and its avatar file.
 */
package com.beldalor.data

import android.net.Uri
import com.beldalor.crypto.ContactQrPayload
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactRepositoryTest : DataLayerTest() {
    @Test
    fun addsByQrAndManually_refusesKeyWithAnotherFingerprint() = runBlocking {
        val (key, fp) = key(1)
        val qr = ContactQrPayload("Ala", key, "192.168.1.5:9091", fp)
        // The payload goes through its URI form first, as a scanned code would.
        val qrId = contacts.addFromQr(ContactQrPayload.fromUriString(qr.toUriString())!!).getOrThrow()
        with(contacts.getById(qrId)!!) {
            assertEquals("192.168.1.5" to 9091, ipAddress to port)
            // A contact added from a QR payload is marked verified.
            assertTrue(verified)
        }
        val (key2, fp2) = key(2)
        // The padded name is trimmed; it is listed as Ola below.
        val manualId = contacts.addManual(" Ola ", "192.168.1.6", 9090, key2, fp2).getOrThrow()
        assertEquals(manualId, contacts.findByFingerprint(fp2)?.id)
        val onion = "a".repeat(56)
        val torId = contacts.addManual("Tor", "192.168.1.9", 9090, onionAddress = onion).getOrThrow()
        // The onion contact is found by its 56-character name with the .onion suffix added.
        assertEquals(torId, contacts.findByPeerHost("$onion.onion")?.id)

        assertTrue(contacts.addFromQr(qr.copy(fingerprint = fp2)).isFailure)
        // key belongs to seed 1, so pairing it with seed 2's fingerprint is refused.
        assertTrue(contacts.addManual("Eve", "192.168.1.7", 9090, key, fp2).isFailure)
        assertTrue(contacts.addManual(" ", "192.168.1.8", 9090).isFailure)
        assertTrue(contacts.addManual("Dup", "192.168.1.6", 9090).isFailure)
        // None of the refused adds reached the list.
        assertEquals(listOf("Ala", "Ola", "Tor"), contacts.observeContacts().first().map { it.name })
    }

    @Test
    fun renameUpdateDelete_messagesAndAvatarGoWithTheContact() = runBlocking {
        val id = contact("Ala", "192.168.1.5")
        assertEquals("Ala B", contacts.rename(id, " Ala B ").getOrThrow().name)
        assertTrue(contacts.rename(id, " ").isFailure)
        val (key, _) = key(3)
        // An empty string for the onion address is accepted here.
        contacts.updateDetails(id, "Ala C", "192.168.1.9", 9092, "", key, verified = true).getOrThrow()
        with(contacts.getById(id)!!) {
            assertEquals(listOf("Ala C", "192.168.1.9", key), listOf(name, ipAddress, publicKey))
            assertTrue(verified)
        }
        assertTrue(contacts.updateDetails(id, "Ala", "not-an-ip", 9092, "").isFailure)
        assertTrue(contacts.updateDetails(id, "Ala", "", 9092, "not-an-onion").isFailure)
        // A timed mute ends by itself; only -1 mutes for good.
        assertFalse(contacts.setNotificationsMutedUntil(id, System.currentTimeMillis() + 60_000).getOrThrow().notificationsMuted)

        val picture = File(context.cacheDir, "pic.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val avatar = File(contacts.setAvatar(id, Uri.fromFile(picture)).getOrThrow().avatarPath!!)
        assertTrue(avatar.exists())
        messages.createOutgoingText(id, "hi")
        contacts.delete(id)
        assertNull(contacts.getById(id))
        // Deleting the contact also removed its message and, below, its avatar file.
        assertTrue(messages.observeMessages(id).first().isEmpty())
        assertFalse(avatar.exists())
    }
}
