/*
 * Deletes a message locally, then asks the transport to delete it remotely, and closes the
 * message-action and delete-confirmation UI.
 */
package com.beldalor.ui

import com.beldalor.data.db.MessageEntity

internal class ChatViewModelDeleteMessageForAll(
    private val message: MessageEntity,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        val clientMessageId = message.clientMessageId
        viewModel.app.messageRepository.deleteMessage(message)
        // The remote delete is skipped when there is no client id or no connection, so only the
        // local copy goes.
        if (clientMessageId != null && viewModel.app.transport.isConnected.value) {
            viewModel.app.transport.sendDelete(clientMessageId, 1)
        }
        viewModel.dismissMessageActions()
        viewModel.cancelDeleteConfirm()
    }
}
