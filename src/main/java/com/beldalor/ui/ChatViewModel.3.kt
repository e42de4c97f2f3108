package com.beldalor.ui

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.data.db.MessageEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ChatViewModel(application: Application, private val contactId: Long) : AndroidViewModel(application) {

    private var lastTypingSent = false
    private val app = application as BeldaLorApp
    private val _state = MutableStateFlow(ChatUiState())
    private val state: StateFlow<ChatUiState> = _state.asStateFlow()

    private fun sendTypingSignal(active: Boolean) {
        if (!app.transport.isConnected.value) return
        // Only a repeated "active" is suppressed, so every stop signal goes out while connected.
        // The flag is not updated when disconnected, so the next call after reconnecting still
        // sends.
        if (lastTypingSent == active && active) return
        lastTypingSent = active
        viewModelScope.launch {
            app.transport.sendTyping(active)
        }
    }

    fun toggleEmojiPicker() {
        _state.update { it.copy(showEmojiPicker = !it.showEmojiPicker) }
    }

    fun closeEmojiPicker() {
        _state.update { it.copy(showEmojiPicker = false) }
    }

    fun insertEmoji(emoji: String) {
        val current = _state.value.messageInput
        // min and max keep the slice valid when the selection was made backwards. A selected range
        // is replaced by the emoji.
        val selStart = current.selection.min
        val selEnd = current.selection.max
        val newText = current.text.substring(0, selStart) + emoji + current.text.substring(selEnd)
        // The cursor lands after the inserted UTF-16 units. For example, cursor 3 and an emoji of
        // length 2 give cursor 5.
        val newCursor = selStart + emoji.length
        _state.update {
            it.copy(
                messageInput = TextFieldValue(newText, TextRange(newCursor)),
                showEmojiPicker = true
            )
        }
    }

    fun sendMessage() {
        // Whitespace-only input sends nothing. Otherwise the trimmed text is stored, not the raw
        // field.
        val text = _state.value.messageInput.text.trim()
        if (text.isEmpty()) return
        stopTypingSignal()
        viewModelScope.launch {
            val replyTo = _state.value.replyingTo
            app.messageRepository.createOutgoingText(
                contactId = contactId,
                body = text,
                replyToClientId = replyTo?.clientMessageId,
                replyPreview = replyTo?.preview,
                expiresAt = outgoingExpiresAt()
            )
            // The input and reply target are cleared only after the outgoing message has been
            // written.
            _state.update {
                it.copy(messageInput = TextFieldValue(""), showEmojiPicker = false, replyingTo = null)
            }
            app.outboxProcessor.scheduleFlush(contactId, immediate = true)
        }
    }

    fun startReply(message: MessageEntity) {
        _state.update {
            it.copy(
                replyingTo = ReplyTarget(
                    clientMessageId = message.clientMessageId,
                    preview = app.messageRepository.previewForMessage(message),
                    isMine = message.isMine()
                ),
                selectedMessageForActions = null
            )
        }
    }

    fun cancelReply() {
        _state.update { it.copy(replyingTo = null) }
    }

    fun showMessageActions(message: MessageEntity) {
        _state.update { it.copy(selectedMessageForActions = message) }
    }

    fun dismissMessageActions() {
        _state.update { it.copy(selectedMessageForActions = null) }
    }

    fun deleteMessageLocal(message: MessageEntity) {
        viewModelScope.launch {
            app.messageRepository.deleteMessage(message)
            dismissMessageActions()
            cancelDeleteConfirm()
        }
    }

    fun deleteMessageForAll(message: MessageEntity) {
        viewModelScope.launch {
            val prepared = app.messageRepository.prepareMessageDeleteForAll(message)
            if (prepared == null) {
                _state.update { it.copy(errorMessage = "Só é possível apagar mensagens enviadas") }
                cancelDeleteConfirm()
                return@launch
            }

            var success = false
            // Caps the whole ack exchange at 15 seconds. If the timeout fires mid-send, that
            // attempt is cancelled and success stays false.
            withTimeoutOrNull(15_000) {
                for (attempt in 1..3) {
                    val ack = app.transport.sendAndAwaitAck(contactId, prepared.envelope)
                    // Only READ or DELIVERED count as confirmation. Any other reply, including
                    // null, leads to a retry.
                    if (ack == "READ" || ack == "DELIVERED") {
                        success = true
                        break
                    }
                    // Backoff grows per attempt: 500 ms, then 1000 ms, then 1500 ms. That is 3000
                    // ms of waiting if all three attempts fail.
                    delay(500L * attempt)
                }
            }

            // The message is marked deleted for everyone only after the peer acknowledged.
            // Otherwise it is left unchanged and an error is shown.
            if (success) {
                app.messageRepository.markDeletedForEveryone(prepared.clientMessageId)
                dismissMessageActions()
                cancelDeleteConfirm()
            } else {
                _state.update { it.copy(errorMessage = "Não foi possível confirmar a remoção") }
                cancelDeleteConfirm()
            }
        }
    }

    fun requestDeleteLocal(message: MessageEntity) {
        _state.update {
            it.copy(
                selectedMessageForActions = null,
                pendingDeleteMessage = message,
                pendingDeleteForAll = false
            )
        }
    }

    fun requestDeleteForAll(message: MessageEntity) {
        _state.update {
            it.copy(
                selectedMessageForActions = null,
                pendingDeleteMessage = message,
                pendingDeleteForAll = true
            )
        }
    }

    fun confirmDelete() {
        // Does nothing if no delete is pending. The stored flag picks local or for-everyone
        // deletion.
        val msg = _state.value.pendingDeleteMessage ?: return
        if (_state.value.pendingDeleteForAll) {
            deleteMessageForAll(msg)
        } else {
            deleteMessageLocal(msg)
        }
    }

    fun cancelDeleteConfirm() {
        _state.update { it.copy(pendingDeleteMessage = null, pendingDeleteForAll = false) }
    }

    fun showMessageDetails(message: MessageEntity) {
        _state.update { it.copy(selectedMessageForActions = null, selectedMessageForDetails = message) }
    }

    fun dismissMessageDetails() {
        _state.update { it.copy(selectedMessageForDetails = null) }
    }

    fun retryMessage(message: MessageEntity) {
        viewModelScope.launch {
            app.messageRepository.retryOutgoingMessage(message)
            dismissMessageActions()
            app.outboxProcessor.scheduleFlush(contactId, immediate = true)
        }
    }
}
