package com.beldalor.ui

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.data.db.ContactEntity
import com.beldalor.util.MeshLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(application: Application, internal val contactId: Long) : AndroidViewModel(application) {
    internal val app = application as BeldaLorApp
    internal val _state = MutableStateFlow(ChatUiState())
    
    val state: StateFlow<ChatUiState> = _state
    private var sessionRetryJob: Job? = null
    private var sessionConnectJob: Job? = null
    private var typingSignalJob: Job? = null

    // Every 20 seconds, reconnects quietly if the chat is neither connected nor connecting.
    private fun startSessionRetryLoop() {
        // Cancels any earlier loop so only one retry loop runs at a time.
        sessionRetryJob?.cancel()
        sessionRetryJob = viewModelScope.launch {
            while (isActive) {
                delay(20_000L)
                val s = _state.value
                // With no contact loaded yet, this tick is skipped and the loop keeps waiting.
                val c = s.contact ?: continue
                if (s.isConnected || s.isConnecting) continue
                connectTo(c, showConnecting = false)
            }
        }
    }

    internal fun connectTo(contact: ContactEntity, showConnecting: Boolean = true) {
        // Manual connects and the retry loop share this guard, so a second attempt while one is
        // running is dropped, not queued.
        if (sessionConnectJob?.isActive == true) return
        sessionConnectJob = viewModelScope.launch {
            // A quiet retry keeps the last error on screen, and only a visible connect clears it.
            _state.update {
                it.copy(
                    isConnecting = true,
                    connectionError = if (showConnecting) null else it.connectionError
                )
            }
            try {
                app.ensureTorForSession()
                app.setConnectedContactId(contactId)
                app.setCryptoContact(contact)
                // The transport is still bound to a different contact's session.
                val boundOther = app.getTransport().isConnected().value &&
                    app.getTransport().boundContactId != null &&
                    app.getTransport().boundContactId != contactId
                // Another contact's session is torn down only when no transfer holds the lock.
                // Otherwise it is left up, and transportUp below comes out false.
                if (boundOther && !app.isTransferLocked()) {
                    app.getTransport().disconnect()
                } else if (boundOther) {
                    MeshLog.i("Chat: aktywny transfer — nie rozłączam sesji (${contact.name})")
                }
                val connected = withContext(Dispatchers.IO) { sessionReady() }
                // A ready session alone is not enough. The transport must also be bound to this
                // contact.
                val transportUp = connected &&
                    app.getTransport().isConnected().value &&
                    app.getTransport().boundContactId == contactId
                val sessionEnc = app.getTransport().sessionCrypto?.isEnabled() == true
                _state.update {
                    it.copy(
                        isConnecting = false,
                        isConnected = transportUp,
                        isSessionEncrypted = sessionEnc && transportUp,
                        connectedViaTor = transportUp && app.getTransport().connectedViaTor,
                        connectionError = if (transportUp) null else app.getString(R.string.error_no_connection_retry)
                    )
                }
                // Queued messages are flushed and the chat marked read only after a confirmed
                // connection.
                if (transportUp) {
                    app.outboxProcessor.scheduleFlush(contactId, true)
                    markConversationRead()
                }
            } finally {
                // Clears the flag when the attempt throws or is cancelled before the state update
                // above.
                if (_state.value.isConnecting) {
                    _state.update { it.copy(isConnecting = false) }
                }
            }
        }
    }

    internal suspend fun markConversationRead() {
        app.messageDispatcher.sendReadReceiptsForContact(contactId)
        app.messageRepository.markAllIncomingRead(contactId)
        app.messageNotifier.clearForContact(contactId)
    }

    fun updateInput(value: TextFieldValue) {
        _state.update { it.copy(messageInput = value) }
        val typing = value.text.isNotBlank()
        scheduleTypingSignal(typing)
    }

    fun insertTextAtCursor(insertion: String) {
        if (insertion.isEmpty()) return
        val current = _state.value.messageInput
        // min/max handle a reversed selection. For example, "abc" with selection 2..1 and
        // insertion "X" gives "aXc" with the cursor at 2.
        val start = current.selection.min.coerceIn(0, current.text.length)
        val end = current.selection.max.coerceIn(0, current.text.length)
        val newText = current.text.substring(0, start) +
            insertion +
            current.text.substring(end)
        val newCursor = start + insertion.length
        _state.update {
            it.copy(
                messageInput = TextFieldValue(
                    text = newText,
                    selection = TextRange(newCursor)
                )
            )
        }
        scheduleTypingSignal(newText.isNotBlank())
    }

    private fun scheduleTypingSignal(typing: Boolean) {
        // Each keystroke restarts the 350 ms delay, so "typing" is sent only after input pauses.
        // Blank input sends "not typing" at once.
        typingSignalJob?.cancel()
        if (!typing) {
            stopTypingSignal()
            return
        }
        typingSignalJob = viewModelScope.launch {
            delay(350)
            sendTypingSignal(true)
        }
    }

    private fun stopTypingSignal() {
        typingSignalJob?.cancel()
        sendTypingSignal(false)
    }
}
