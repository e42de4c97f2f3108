/*
 * Turns the pending attachments draft into outgoing messages when the user confirms it. A single
 * item is saved with createOutgoingAttachment and several as one bundle. Both paths carry the
 * trimmed caption and the reply and expiry options from createOptions. Afterward the draft and
 * reply target are cleared and an urgent outbox flush is scheduled for this contact.
 */
package com.beldalor.ui

import com.beldalor.data.AttachmentItem
import kotlinx.coroutines.flow.update

internal class ConfirmPendingAction(
    private val draft: PendingAttachmentsDraft,
    private val vm: ChatViewModel
) {
    suspend operator fun invoke() {
        val caption = draft.caption.trim()
        val (replyId, replyPreview, expiresAt) = vm.createOptions()
        if (draft.items.size == 1) {
            val item = draft.items.first()
            vm.app.messageRepository.createOutgoingAttachment(
                contactId = vm.contactId,
                file = item.file,
                fileName = item.fileName,
                mimeType = item.mimeType,
                messageType = item.messageType,
                caption = caption,
                replyToClientMessageId = replyId,
                replyPreview = replyPreview,
                expiresAt = expiresAt
            )
        } else {
            vm.app.messageRepository.createOutgoingBundle(
                contactId = vm.contactId,
                items = draft.items.map { AttachmentItem(it.file, it.fileName, it.mimeType, it.messageType) },
                caption = caption,
                replyToClientMessageId = replyId,
                replyPreview = replyPreview,
                expiresAt = expiresAt
            )
        }
        // State is cleared only after the repository call returns, so an exception there keeps the
        // draft and reply target in place.
        vm._state.update { it.copy(pendingAttachments = null, replyingTo = null) }
        vm.app.outboxProcessor.scheduleFlush(vm.contactId, urgent = true)
    }
}
