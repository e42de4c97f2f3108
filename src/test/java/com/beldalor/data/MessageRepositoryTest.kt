/*
 * Runs the message repository through a sequence of calls per test and checks the stored rows
 * after each step, reading flows once with `first()` alongside direct queries. The scenarios cover
 * the outgoing send queue and retry, storing an incoming message once for a repeated client id,
 * delivery status that only moves forward, single attachments and bundles with their files,
 * per-contact unread counts and last-message previews, and the expiry query. Each test creates its
 * own contacts, and the order of calls inside a test is the scenario, so reordering steps changes
 * what is being checked.
 */
package com.beldalor.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * `messages`, `context` and `contact` come from outside this class; `contact` returns the new
 * contact's id.
 */
class MessageRepositoryTest : DataLayerTest() {
    @Test
    fun outgoingTextIsListedAndQueuedUntilSent() = runBlocking {
        val cid = contact("Ala", "192.168.1.5")
        val msg = messages.createOutgoingText(cid, "hello")
        // A new outgoing text shows up in the conversation flow and in the send queue at once, and
        // its contact is listed as having pending outbox work.
        assertEquals(listOf("hello"), messages.observeMessages(cid).first().map { it.text })
        assertEquals(listOf(msg.id), messages.getOutgoingToSend(cid).map { it.id })
        assertEquals(listOf(cid), messages.getPendingOutboxContacts().map { it.contactId })
        // The startup purge leaves queued messages alone.
        messages.purgeStaleOutboxOnce()
        assertTrue(messages.hasPendingOutbox(cid))

        // Scheduling a retry 60 000 ms ahead takes the message out of the pending outbox until
        // `retryOutgoingMessage` puts it back.
        messages.markPendingRetry(msg, 60_000)
        assertFalse(messages.hasPendingOutbox(cid))
        // The row is read again with `getById`, so the retry gets the message as stored after
        // `markPendingRetry`, not the `msg` object from creation.
        messages.retryOutgoingMessage(messages.getById(msg.id)!!)
        assertTrue(messages.hasPendingOutbox(cid))
        // Only after both `markSending` and `markSent` does the contact stop reporting pending
        // outbox.
        messages.markSending(msg)
        messages.markSent(msg)
        assertFalse(messages.hasPendingOutbox(cid))
    }

    @Test
    fun incomingTextTwiceIsStoredOnce() = runBlocking {
        val cid = contact("Ala", "192.168.1.5")
        val first = messages.receiveIncomingText(cid, "hi", "c-1")!!
        // The same client id "c-1" received again returns the existing row's id instead of adding
        // a second row, so the conversation holds one "hi".
        assertEquals(first.id, messages.receiveIncomingText(cid, "hi", "c-1")!!.id)
        assertEquals(listOf("hi"), messages.observeMessages(cid).first().map { it.text })
    }

    @Test
    fun deliveredThenRead_neverStepsBack() = runBlocking {
        val cid = contact("Ala", "192.168.1.5")
        val msg = messages.createOutgoingText(cid, "x")
        val clientId = msg.clientMessageId!!
        messages.markSending(msg)
        // The peer's ack is stored before the sender gets to mark the message SENT.
        messages.updateOutgoingStatus(clientId, "DELIVERED")
        messages.markSent(msg)
        // `markSent` after a stored DELIVERED must not lower the status back to SENT.
        assertEquals("DELIVERED", messages.getById(msg.id)!!.deliveryStatus)
        messages.updateOutgoingStatus(clientId, "READ")
        // A late DELIVERED after READ is ignored, so the label for the stored status still reads
        // "Read".
        messages.updateOutgoingStatus(clientId, "DELIVERED")
        assertEquals("Read", DeliveryStatus.label(context, messages.getById(msg.id)!!.deliveryStatus))
    }

    @Test
    fun attachmentAndBundleAreStoredWithTheirAttachmentRows() = runBlocking {
        val cid = contact("Ala", "192.168.1.5")
        val storage = AttachmentStorage(context)
        // Each item's file is written through `AttachmentStorage` under the contact, and its
        // message type is derived from the MIME type.
        fun item(name: String, mime: String) =
            AttachmentItem(storage.storeBytes(cid, name, mime, "%PDF-1".toByteArray()), name, mime, MessageType.fromMime(mime))
        val single = item("a.pdf", "application/pdf")
        val file = messages.createOutgoingAttachment(cid, single.file, single.fileName, single.mimeType, single.messageType)
        // A lone PDF keeps its own type, "PDF", and the attachment path is the stored file's path.
        assertEquals("PDF" to single.file.path, file.messageType to file.attachmentPath)

        val items = listOf(item("b.pdf", "application/pdf"), item("c.bin", "application/octet-stream"))
        // Two items, one of them `application/octet-stream`, still give a single message of type
        // BUNDLE.
        val bundle = messages.createOutgoingBundle(cid, items, caption = "two")
        // The incoming copy gets new files from `storeBytes`, so it shares no files on disk with
        // the outgoing bundle; "b-1" is its client id.
        val incoming = messages.receiveIncomingBundle(cid, items.map { it.copy(file = storage.storeBytes(cid, it.fileName, it.mimeType, byteArrayOf(1))) }, "", "b-1")!!
        assertEquals("BUNDLE" to "BUNDLE", bundle.messageType to incoming.messageType)
        // Attachment rows come back in the order the items were given.
        assertEquals(items.map { it.file.path }, messages.getAttachmentsForMessage(bundle.id).map { it.filePath })
        // The map from `observeAttachmentsForContact` is keyed by message id, one key per message
        // that has attachments.
        assertEquals(setOf(bundle.id, incoming.id), messages.observeAttachmentsForContact(cid).first().keys)

        messages.deleteMessage(bundle)
        // Deleting the bundle also removes its files from storage.
        assertTrue(items.none { it.file.exists() })
        // The incoming bundle, with its own files, survives the delete.
        assertEquals(setOf(incoming.id), messages.observeAttachmentsForContact(cid).first().keys)
    }

    @Test
    fun unreadCountsAndLastMessagePerContact() = runBlocking {
        val ala = contact("Ala", "192.168.1.5")
        val ola = contact("Ola", "192.168.1.6")
        messages.receiveIncomingText(ala, "one", "c-1")
        messages.receiveIncomingText(ala, "two", "c-2")
        messages.createOutgoingText(ola, "mine")
        // Only incoming messages count as unread; Ola has only an outgoing message and is absent
        // from the map rather than mapped to 0.
        assertEquals(mapOf(ala to 2), messages.observeUnreadCountsByContact().first())
        val last = messages.observeLastMessageByContact().first()
        // The last message per contact is the newest one in either direction, so Ola's own "mine"
        // is its preview.
        assertEquals("two" to "mine", last[ala]!!.preview to last[ola]!!.preview)
        messages.markAllIncomingRead(ala)
        // Once all are read, Ala drops out of the map entirely.
        assertEquals(emptyMap<Long, Int>(), messages.observeUnreadCountsByContact().first())
    }

    @Test
    fun expiryQueryFindsOnlyExpiredMessages() = runBlocking {
        val cid = contact("Ala", "192.168.1.5")
        val now = System.currentTimeMillis()
        // An expiry one millisecond in the past makes the message expired already.
        val old = messages.createOutgoingText(cid, "old", expiresAt = now - 1)
        messages.createOutgoingText(cid, "later", expiresAt = messages.expiresAtFromNow(3600))
        // A lifetime of 0 seconds is expected not to show up as expired.
        messages.createOutgoingText(cid, "never", expiresAt = messages.expiresAtFromNow(0))
        assertEquals(listOf(old.id), messages.getExpiredMessages().map { it.id })
    }
}
