/*
 * Exercises AttachmentStorage end to end. It runs a MIME check on the leading bytes and stores a
 * file under the app's files directory, even for a name with a parent-directory part. It then
 * shares the file through the FileProvider and copies it back in under another id.
 */
package com.beldalor.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AttachmentStorageTest : DataLayerTest() {
    @Test
    fun storedFileIsSharedThroughTheFileProviderAndCopiedBack() {
        val storage = AttachmentStorage(context)
        // Starts with FF D8 FF, which the JPEG check accepts; plain text with the same MIME type
        // is refused.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1, 2, 3)
        assertTrue(AttachmentStorage.isValidAttachmentData(jpeg, "image/jpeg"))
        assertFalse(AttachmentStorage.isValidAttachmentData("text".toByteArray(), "image/jpeg"))
        // The ../ in the name must not lead the stored file out of filesDir.
        val stored = storage.storeBytes(7, "../photo.jpg", "image/jpeg", jpeg)
        assertTrue(stored.path.startsWith(context.filesDir.path) && AttachmentStorage.isValidFile(stored, "image/jpeg"))
        assertEquals("image/jpeg", storage.guessMime(stored))
        // One name stored again and again in a loop, as a bundle's files are, keeps every copy.
        val copies = (1..20).map { storage.storeBytes(7, "same.bin", "application/octet-stream", byteArrayOf(it.toByte())) }
        assertEquals((1..20).map { it.toByte() }, copies.map { it.readBytes().single() })

        val uri = storage.uriForFile(stored)
        assertEquals("com.beldalor.fileprovider", uri.authority)
        val copy = storage.copyFromUri(8, uri)
        // The copied file name carries a prefix before '_', and the part after it is photo.jpg,
        // without the ../.
        assertEquals(listOf("photo.jpg", "image/jpeg", "IMAGE"), listOf(copy.fileName.substringAfter('_'), copy.mimeType, copy.messageType))
        assertTrue(copy.file.readBytes().contentEquals(jpeg))
    }
}
