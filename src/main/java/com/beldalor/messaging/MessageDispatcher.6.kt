package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.db.MessageEntity
import com.beldalor.network.BundleFileEntry
import com.beldalor.util.MeshLog
import java.io.File

class MessageDispatcher(
    private val app: BeldaLorApp
) {

    private suspend fun sendSingleAttachmentMessage(
        message: MessageEntity,
        clientId: String
    ): Boolean {
        val filePath = message.attachmentPath ?: run {
            app.messageRepository.markFailed(message)
            return false
        }
        val file = File(filePath)
        if (!file.exists() || !AttachmentStorage.isValidFile(file, message.mimeType)) {
            app.messageRepository.markFailed(message)
            return false
        }
        // A caption equal to the label generated for this type is sent empty. For "BUNDLE" the
        // label is the text itself, so the caption here is always empty.
        val caption = if (message.text == defaultLabel(message)) "" else message.text
        // Without a stored name or MIME type, the file name or a guessed type is used.
        return app.transport.sendFile2FromFile(
            clientId,
            caption,
            message.attachmentName ?: file.name,
            message.mimeType ?: app.attachmentStorage.guessMime(file),
            file,
            app.messageRepository.metaFromEntity(message),
            message.contactId
        )
    }

    private suspend fun sendBundleMessage(
        message: MessageEntity,
        clientId: String
    ): Boolean {
        val attachments = app.messageRepository.getAttachmentsForMessage(message.id)
        // A bundle needs at least two attachments. Fewer marks the message failed rather than
        // sending it as a single file.
        if (attachments.size < 2) {
            app.messageRepository.markFailed(message)
            return false
        }
        val files = mutableListOf<BundleFileEntry>()
        var totalBytes = 0
        for (entity in attachments) {
            val file = File(entity.filePath)
            if (!file.exists() || !AttachmentStorage.isValidFile(file, entity.mimeType)) {
                app.messageRepository.markFailed(message)
                return false
            }
            // Each file is read fully before the running total is checked, so the file that
            // crosses the cap is still loaded into memory.
            val bytes = file.readBytes()
            totalBytes += bytes.size
            // Combined bundle payload is capped at 25 MiB
            if (totalBytes > 26_214_400) {
                MeshLog.w("Bundle payload too large for $clientId")
                app.messageRepository.markFailed(message)
                return false
            }
            files.add(BundleFileEntry(entity.fileName, entity.mimeType, bytes))
        }
        val caption = bundleCaption(message, attachments.size)
        return app.transport.sendBundle2(
            clientId,
            caption,
            files,
            app.messageRepository.metaFromEntity(message)
        )
    }

    private fun bundleCaption(message: MessageEntity, count: Int): String {
        // With a count of 3, the text "3 załączników" yields an empty caption.
        val autoLabel = "$count załączników"
        return if (message.text == autoLabel) "" else message.text
    }

    /**
     * Must produce the same string stored as the message text, or the comparison above will not
     * match.
     */
    private fun defaultLabel(message: MessageEntity): String = when (message.messageType) {
        "IMAGE" -> "Zdjęcie"
        "VIDEO" -> "Wideo: ${message.attachmentName.orEmpty()}"
        "PDF" -> "PDF: ${message.attachmentName.orEmpty()}"
        "AUDIO" -> "Audio: ${message.attachmentName.orEmpty()}"
        "VOICE" -> "Wiadomość głosowa"
        "BUNDLE" -> message.text
        else -> message.attachmentName.orEmpty()
    }

}
