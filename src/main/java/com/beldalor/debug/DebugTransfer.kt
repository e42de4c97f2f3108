/*
 * Queues a file as an outgoing attachment for a contact and then tries to deliver it at once.
 * sendTestFile finds the file with resolveReadableFile and checks it with the attachment storage.
 * It then picks the contact, creates the outgoing message, waits for embedded Tor when the proxy
 * setting is on, connects, and flushes that contact's outbox. Returns after queueing leave the
 * message in the outbox to be retried later.
 */
package com.beldalor.debug

import com.beldalor.BeldaLorApp
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.MessageType
import com.beldalor.util.MeshLog
import kotlinx.coroutines.delay
import java.io.File

/** Debug automation: queue a file for a contact and flush the outbox once connected. */
object DebugTransfer {

    suspend fun sendTestFile(app: BeldaLorApp, contactId: Long, path: String) {
        MeshLog.i("DEBUG_SEND: starting contact=$contactId path=$path")
        val resolved = resolveReadableFile(app, path)
        if (resolved == null) {
            MeshLog.w("DEBUG_SEND: file not found or not readable: $path")
            return
        }
        val file = resolved
        val mime = app.attachmentStorage.guessMime(file)
        // If the validity check throws, the error is logged and the file is treated as invalid.
        val readable = runCatching { AttachmentStorage.isValidFile(file, mime) }.getOrElse { err ->
            MeshLog.w("DEBUG_SEND: cannot read file: $path (${err.message})")
            false
        }
        if (!readable) {
            MeshLog.w("DEBUG_SEND: invalid file: ${file.absolutePath}")
            return
        }
        var contact = app.contactRepository.getById(contactId)
        if (contact == null) {
            // An unknown id falls back to the first contact from listAll, so the file can go to a
            // different contact than the one asked for.
            contact = app.contactRepository.listAll().firstOrNull()
            if (contact == null) {
                MeshLog.w("DEBUG_SEND: contact $contactId not found and address book is empty")
                return
            }
        }
        val targetId = contact.id
        if (targetId != contactId) {
            MeshLog.i(
                "DEBUG_SEND: contact id $contactId missing — using ${contact.name} (id=$targetId)"
            )
        }
        app.messageRepository.createOutgoingAttachment(
            contactId = targetId,
            file = file,
            fileName = file.name,
            mimeType = mime,
            messageType = MessageType.fromMime(mime),
        )
        MeshLog.i("DEBUG_SEND: queued ${file.name} (${file.length()} bytes) to contact $targetId")

        if (app.settingsRepository.isTorProxyEnabled()) {
            var waited = 0
            // Polls every 2000 ms, for at most 60 waits (120000 ms), before giving up.
            while (!app.isEmbeddedTorReady() && waited < 120_000) {
                delay(2000)
                waited += 2000
            }
            if (!app.isEmbeddedTorReady()) {
                MeshLog.w("DEBUG_SEND: Tor not ready after 120s — outbox will retry")
                return
            }
        }

        val connect = app.connectToContact(contact)
        if (!connect.success) {
            MeshLog.w(
                "DEBUG_SEND: connect failed for ${contact.name}: ${connect.error} — outbox will retry"
            )
            return
        }
        MeshLog.i(
            "DEBUG_SEND: connected to ${contact.name} (${if (connect.viaTor) "Tor" else "WiFi"})"
        )
        app.outboxProcessor.flushForContact(targetId)
        delay(3000)
        // The second flush, 3 s later, runs only while the transport still reports a connection.
        if (!app.transport.isConnected.value) return
        app.outboxProcessor.flushForContact(targetId)
    }

    /**
     * Candidates are tried in order: the path as given, then its file name under filesDir, then
     * under the external files directory when one exists. A blank name uses beldalor_test.jpg
     * instead.
     */
    fun resolveReadableFile(app: BeldaLorApp, path: String): File? {
        val raw = File(path)
        val candidates = ArrayList<File>(3)
        candidates.add(raw)
        val name = raw.name.ifBlank { "beldalor_test.jpg" }
        candidates.add(File(app.filesDir, name))
        app.getExternalFilesDir(null)?.let { dir ->
            candidates.add(File(dir, name))
        }
        return candidates.firstOrNull { it.isFile && it.canRead() }
    }
}
