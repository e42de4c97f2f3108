package com.beldalor.ui

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.call.CallPhase
import com.beldalor.call.VoiceCallState
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.db.MessageAttachmentEntity
import com.beldalor.data.db.MessageEntity
import com.beldalor.messaging.TransferProgress
import com.beldalor.util.VoiceRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val app = application as BeldaLorApp
    /**
     * A missing "contactId" argument falls back to 0, and every repository, typing and
     * reachability lookup below is then keyed on 0.
     */
    private val contactId: Long = savedStateHandle.get<Long>("contactId") ?: 0L

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves, e.g.
     * across a configuration change.
     */
    val messages: StateFlow<List<MessageEntity>> = app.messageRepository
        .observeMessages(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val attachmentsByMessage: StateFlow<Map<Long, List<MessageAttachmentEntity>>> =
        app.messageRepository.observeAttachmentsForContact(contactId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    private val _voicePlayback = MutableStateFlow(VoicePlaybackState())
    val voicePlayback: StateFlow<VoicePlaybackState> = _voicePlayback.asStateFlow()

    val voiceCallState: StateFlow<VoiceCallState> = app.voiceCallManager.state
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VoiceCallState())

    val transferProgress: StateFlow<Map<String, TransferProgress>> =
        app.transferProgressTracker.progress
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val peerTyping: StateFlow<Boolean> = app.typingManager.peerTypingFor(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private var voiceRecorder: VoiceRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var voiceProgressJob: Job? = null
    private var typingSignalJob: Job? = null
    private var voiceMaxDurationJob: Job? = null
    private var lastTypingSent = false
    private var sessionRetryJob: Job? = null
    private var sessionConnectJob: Job? = null

    init {
        app.activeChatContactId = contactId
        app.startChatSessionKeeper(contactId)
        app.messageNotifier.clearForContact(contactId)

        viewModelScope.launch {
            app.messageRepository.deduplicateIncoming(contactId)
            val loaded = app.contactRepository.getById(contactId)
            _state.update {
                it.copy(
                    contact = loaded,
                    keyValid = loaded?.publicKey?.let { pem -> PublicKeyCodec.isValid(pem) } == true
                )
            }
            // The crypto contact is set before connecting, so the session starts with this
            // contact's key.
            loaded?.let {
                app.setCryptoContact(it)
                connectTo(it)
            }
        }

        viewModelScope.launch {
            app.contactRepository.observeById(contactId).collect { contact ->
                _state.update { s ->
                    s.copy(
                        contact = contact,
                        keyValid = contact?.publicKey?.let { pem -> PublicKeyCodec.isValid(pem) } == true
                    )
                }
            }
        }

        viewModelScope.launch {
            app.transport.isConnected().collect { isConnected ->
                _state.update { it.copy(connected = isConnected) }
                if (isConnected) {
                    app.contactReachabilityManager.reportLinkConnected(contactId)
                    // Guards against running two retry loops at once when the link flaps.
                    if (sessionRetryJob?.isActive != true) {
                        startSessionRetryLoop()
                    }
                }
            }
        }

        viewModelScope.launch {
            // Collecting here keeps "messages" subscribed for the view model's lifetime, and every
            // list change, including the initial empty list, marks the conversation read.
            messages.collect {
                markConversationRead()
            }
        }

        viewModelScope.launch {
            markConversationRead()
        }

        viewModelScope.launch {
            // Throttles reconnect attempts triggered by reachability updates
            var lastReachConnectMs = 0L
            app.contactReachabilityManager.reachability.collect { reachability ->
                if (!reachability.containsKey(contactId)) return@collect
                val now = System.currentTimeMillis()
                // Reachability updates within 1.5 s of the last attempt are dropped. The timestamp
                // only advances when a connect is actually tried.
                if (now - lastReachConnectMs < 1_500L) return@collect
                // Already linked to this contact, so reconnecting would only churn the session.
                if (app.connectedContactId == contactId && app.transport.isConnected().value) {
                    return@collect
                }
                lastReachConnectMs = now
                val contact = _state.value.contact ?: return@collect
                connectTo(contact)
            }
        }

        startSessionRetryLoop()
    }

    override fun onCleared() {
        sessionRetryJob?.cancel()
        sessionConnectJob?.cancel()
        stopTypingSignal()
        voiceMaxDurationJob?.cancel()
        voiceRecorder?.discard()
        voiceRecorder = null
        stopVoicePlayback()
        val activeCall = app.voiceCallManager.state.value
        // Ends the call only when it belongs to this contact and is past IDLE, so calls with other
        // contacts survive closing this chat.
        if (activeCall.contactId == contactId && activeCall.phase != CallPhase.IDLE) {
            app.voiceCallManager.endCall()
        }
        // Only clears the shared active-chat slot and stops the session keeper if no other chat
        // has claimed it since this one opened.
        if (app.activeChatContactId == contactId) {
            app.activeChatContactId = null
            app.stopChatSessionKeeper()
        }
        // The connected contact is kept while the link is still up, so a live session outlives
        // this screen.
        if (app.connectedContactId == contactId && !app.transport.isConnected().value) {
            app.connectedContactId = null
        }
        super.onCleared()
    }

    companion object {
        private const val SESSION_RETRY_INTERVAL_MS = 20_000L
        private const val MIN_VOICE_MS = 1_000L
        private const val MAX_VOICE_MS = 120_000L

    }
}
