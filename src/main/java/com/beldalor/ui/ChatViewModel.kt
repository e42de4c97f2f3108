/*
 * Drives one chat screen for the contact whose id comes from the saved-state key "contactId".
 * UI-only state lives in one ChatUiState flow, while messages, attachments, call state, transfer
 * progress and peer typing are repository or manager flows shared into viewModelScope. Setup in
 * init marks the chat as active on the app, loads the contact and starts connecting; a 20-second
 * retry loop and collectors on transport and reachability keep the session up, and onCleared
 * undoes those registrations. Text, attachment drafts and voice drafts are written to the message
 * repository first and then handed to the outbox with scheduleFlush. One MediaPlayer is shared by
 * message playback and draft preview, with a 100 ms progress poller.
 */
package com.beldalor.ui

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.call.CallMediaPathResolver
import com.beldalor.call.CallPhase
import com.beldalor.call.CallPrivacyMode
import com.beldalor.call.VoiceCallState
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.MessageType
import com.beldalor.data.StoredAttachment
import com.beldalor.data.db.ContactEntity
import com.beldalor.data.db.MessageAttachmentEntity
import com.beldalor.data.db.MessageEntity
import com.beldalor.messaging.TransferProgress
import com.beldalor.util.AudioUtils
import com.beldalor.util.ImageCompressor
import com.beldalor.util.MeshLog
import com.beldalor.util.VoiceRecorder
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * The cast only succeeds when the process Application is BeldaLorApp; any other Application
     * makes construction fail with a ClassCastException.
     */
    internal val app = application as BeldaLorApp
    /**
     * Falls back to 0 when the argument is missing, and every flow, repository call and app
     * registration below is keyed by this id.
     */
    internal val contactId: Long = savedStateHandle.get<Long>("contactId") ?: 0L

    /**
     * Declared internal rather than private so that the helper objects built with this view model
     * (collectors and action classes) can read and update it.
     */
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * WhileSubscribed(5000) would stop upstream five seconds after the last collector leaves, but
     * init collects this flow in viewModelScope, so it stays active while the view model lives. It
     * starts as an empty list before the first database emission.
     */
    val messages: StateFlow<List<MessageEntity>> = app.messageRepository
        .observeMessages(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val attachmentsByMessage: StateFlow<Map<Long, List<MessageAttachmentEntity>>> =
        app.messageRepository.observeAttachmentsForContact(contactId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Kept apart from ChatUiState so the 100 ms progress ticks only reach collectors of voice
     * playback.
     */
    private val _voicePlayback = MutableStateFlow(VoicePlaybackState())
    val voicePlayback: StateFlow<VoicePlaybackState> = _voicePlayback.asStateFlow()

    val voiceCallState: StateFlow<VoiceCallState> = app.voiceCallManager.state
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VoiceCallState())

    val transferProgress: StateFlow<Map<String, TransferProgress>> =
        app.transferProgressTracker.progress
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val peerTyping: StateFlow<Boolean> = app.typingManager.peerTypingFor(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * The recorder exists only between startVoiceRecording and stopVoiceRecording; a non-null
     * value blocks a second recording.
     */
    private var voiceRecorder: VoiceRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var voiceProgressJob: Job? = null
    private var typingSignalJob: Job? = null
    private var voiceMaxDurationJob: Job? = null
    /**
     * Last typing flag handed to the transport; used to suppress repeated "typing" signals.
     */
    private var lastTypingSent = false
    private var sessionRetryJob: Job? = null
    private var sessionConnectJob: Job? = null
    /**
     * One guard shared by sendMessage, confirmPending and confirmPendingVoice, so only one of
     * these sends runs at a time; each clears it after its repository write returns.
     */
    private var sendInProgress = false

    init {
        // These three steps run synchronously during construction, before any coroutine below
        // starts.
        app.activeChatContactId = contactId
        app.startChatSessionKeeper(contactId)
        app.messageNotifier.clearForContact(contactId)

        viewModelScope.launch {
            // Duplicate incoming rows are cleared before the contact is read and before any
            // connection attempt.
            app.messageRepository.deduplicateIncoming(contactId)
            val loaded = app.contactRepository.getById(contactId)
            _state.update {
                // hasEncryptionKey is true only when the contact exists, has a public key, and
                // PublicKeyCodec accepts it; a missing contact or missing key both give false.
                it.copy(
                    contact = loaded,
                    hasEncryptionKey = loaded?.publicKey?.let { pem -> PublicKeyCodec.isValid(pem) } == true
                )
            }
            // When the contact is not found, no connection is started here, and the retry loop
            // also skips while contact stays null.
            loaded?.let {
                app.setCryptoContact(it)
                connectTo(it)
            }
        }

        viewModelScope.launch {
            // Every emission of the contact row goes to ContactCollector for as long as the view
            // model lives.
            app.contactRepository.observeById(contactId).collect(ContactCollector(this@ChatViewModel))
        }

        viewModelScope.launch {
            val connectedCollector = ConnectedCollector(this@ChatViewModel)
            // Each connectivity value goes to ConnectedCollector first; on a true value the link
            // is also reported and the retry loop is relaunched only when it is not already
            // running.
            app.transport.isConnected.collect { isConnected ->
                connectedCollector.emit(isConnected)
                if (isConnected) {
                    app.contactReachabilityManager.reportLinkConnected(contactId)
                    if (sessionRetryJob?.isActive != true) {
                        startSessionRetryLoop()
                    }
                }
            }
        }

        viewModelScope.launch {
            // Runs on every message-list emission, including the initial empty list, so new
            // incoming messages are marked read while the screen is open.
            messages.collect {
                markConversationRead()
            }
        }

        viewModelScope.launch {
            // A separate one-off pass that does not wait for the messages flow to emit.
            markConversationRead()
        }

        viewModelScope.launch {
            messages.collect(PendingCountCollector(this@ChatViewModel))
        }

        viewModelScope.launch {
            // Throttles reconnect attempts triggered by reachability updates
            app.contactReachabilityManager.reachability.collect(ReachCollector(this@ChatViewModel, Ref.LongRef()))
        }

        // Starts the loop at construction; because the loop delays before checking, its first
        // quiet attempt happens 20 seconds later.
        startSessionRetryLoop()
    }

    override fun onCleared() {
        // Jobs are cancelled first so that neither the retry loop nor a pending connect runs
        // during teardown.
        sessionRetryJob?.cancel()
        sessionConnectJob?.cancel()
        typingSignalJob?.cancel()
        if (app.transport.isConnected.value) {
            lastTypingSent = false
            // The final "not typing" signal is launched on a standalone main-thread scope because
            // viewModelScope ends with this view model; it is sent only while the transport is
            // still up.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                app.transport.sendTyping(false)
            }
        }
        voiceMaxDurationJob?.cancel()
        voiceRecorder?.discard()
        voiceRecorder = null
        stopVoicePlayback()
        val activeCall = app.voiceCallManager.state.value
        // Only a call with this contact that is not idle is ended; calls with other contacts are
        // left alone.
        if (activeCall.contactId == contactId && activeCall.phase != CallPhase.IDLE) {
            app.voiceCallManager.endCall()
        }
        // The app-wide active chat and session keeper are released only while they still point at
        // this contact, so a chat screen for another contact that has taken over is not affected.
        if (app.activeChatContactId == contactId) {
            app.activeChatContactId = null
            app.stopChatSessionKeeper()
        }
        // connectedContactId is kept while the transport is still connected and cleared only when
        // the link is already down.
        if (app.connectedContactId == contactId && !app.transport.isConnected.value) {
            app.connectedContactId = null
        }
        super.onCleared()
    }

    // Every 20 seconds, reconnects quietly if the chat is neither connected nor connecting.
    private fun startSessionRetryLoop() {
        // Cancelling before relaunching keeps at most one retry loop alive.
        sessionRetryJob?.cancel()
        sessionRetryJob = viewModelScope.launch {
            while (isActive) {
                delay(SESSION_RETRY_INTERVAL_MS)
                val s = _state.value
                val c = s.contact ?: continue
                // Skips the round when the contact is still unknown, or the state already shows
                // connected or connecting.
                if (s.isConnected || s.isConnecting) continue
                // showConnecting = false keeps any existing connection error visible during a
                // background retry.
                connectTo(c, showConnecting = false)
            }
        }
    }

    internal fun connectTo(contact: ContactEntity, showConnecting: Boolean = true) {
        // At most one connect job runs at a time; a call made while one is active is dropped, not
        // queued.
        if (sessionConnectJob?.isActive == true) return
        sessionConnectJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    isConnecting = true,
                    connectionError = if (showConnecting) null else it.connectionError
                )
            }
            try {
                // Tor is ensured and the app's connected and crypto contacts are switched to this
                // contact before the transport is touched.
                app.ensureTorForSession()
                app.connectedContactId = contactId
                app.setCryptoContact(contact)
                // The transport is still bound to a different contact's session.
                val boundOther = app.transport.isConnected.value &&
                    app.transport.boundContactId != null &&
                    app.transport.boundContactId != contactId
                // A session bound to another contact is dropped unless a transfer lock is held; in
                // that case only a log line is written and this contact's connection waits on
                // sessionReady alone.
                if (boundOther && !app.isTransferLocked()) {
                    app.transport.disconnect()
                } else if (boundOther) {
                    MeshLog.i("Chat: aktywny transfer — nie rozłączam sesji (${contact.name})")
                }
                // The readiness wait runs on the IO dispatcher so the main thread is not blocked.
                val connected = withContext(Dispatchers.IO) { sessionReady() }
                // The chat counts as connected only when sessionReady succeeded and the transport
                // is both up and bound to this contact; a live link bound to another contact
                // counts as not connected.
                val transportUp = connected &&
                    app.transport.isConnected.value &&
                    app.transport.boundContactId == contactId
                val sessionEnc = app.transport.sessionCrypto?.isEnabled == true
                _state.update {
                    it.copy(
                        isConnecting = false,
                        isConnected = transportUp,
                        isEncrypted = sessionEnc && transportUp,
                        connectionViaTor = transportUp && app.transport.connectedViaTor,
                        connectionError = if (transportUp) null else app.getString(R.string.error_no_connection_retry)
                    )
                }
                if (transportUp) {
                    // After a successful connect, the outbox for this contact is flushed urgently
                    // and the conversation is marked read.
                    app.outboxProcessor.scheduleFlush(contactId, true)
                    markConversationRead()
                }
            } finally {
                // The finally block clears isConnecting when the attempt throws or is cancelled
                // before the state update above.
                if (_state.value.isConnecting) {
                    _state.update { it.copy(isConnecting = false) }
                }
            }
        }
    }

    /**
     * Runs its three steps in order on the calling coroutine: read receipts for this contact, then
     * local read flags, then notifications.
     */
    internal suspend fun markConversationRead() {
        app.messageDispatcher.sendReadReceiptsForContact(contactId)
        app.messageRepository.markAllIncomingRead(contactId)
        app.messageNotifier.clearForContact(contactId)
    }

    fun updateInput(value: TextFieldValue) {
        _state.update { it.copy(messageInput = value) }
        // Text made only of whitespace counts as not typing, which sends the stop signal at once.
        val typing = value.text.isNotBlank()
        scheduleTypingSignal(typing)
    }

    /**
     * Replaces the current selection with the insertion and puts the cursor right after it.
     * Example: text "abc" with selection 1..2 and insertion "XY" gives "aXYc" with the cursor at
     * 3. Selection bounds are clamped to the text length, so a stale selection cannot throw.
     */
    fun insertTextAtCursor(insertion: String) {
        if (insertion.isEmpty()) return
        val current = _state.value.messageInput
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

    /**
     * Debounces the typing signal: each call cancels the pending send, so "typing" goes out only
     * after 350 ms without another input change. A non-typing value is sent at once.
     */
    private fun scheduleTypingSignal(typing: Boolean) {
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

    private fun sendTypingSignal(active: Boolean) {
        // Nothing is sent while disconnected, and lastTypingSent is then left unchanged.
        if (!app.transport.isConnected.value) return
        // A repeated true is suppressed, but a repeated false is sent every time.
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

    /**
     * Replaces the selection like insertTextAtCursor, but uses the selection bounds without
     * clamping, schedules no typing signal, and leaves the emoji picker shown.
     */
    fun insertEmoji(emoji: String) {
        val current = _state.value.messageInput
        val selStart = current.selection.min
        val selEnd = current.selection.max
        val newText = current.text.substring(0, selStart) + emoji + current.text.substring(selEnd)
        val newCursor = selStart + emoji.length
        _state.update {
            it.copy(
                messageInput = TextFieldValue(newText, TextRange(newCursor)),
                showEmojiPicker = true
            )
        }
    }

    fun sendMessage() {
        // The text is trimmed before storage, so input made only of whitespace sends nothing.
        val text = _state.value.messageInput.text.trim()
        if (text.isEmpty()) return
        if (sendInProgress) return
        sendInProgress = true
        // The typing signal is stopped before the send starts.
        stopTypingSignal()
        viewModelScope.launch {
            // The reply target is read when the coroutine runs, not when the button was pressed.
            val replyTo = _state.value.replyingTo
            app.messageRepository.createOutgoingText(
                contactId = contactId,
                text = text,
                replyToClientMessageId = replyTo?.clientMessageId,
                replyPreview = replyTo?.preview,
                expiresAt = outgoingExpiresAt()
            )
            // Input, picker and reply are cleared only after the repository has stored the
            // outgoing row.
            _state.update {
                it.copy(messageInput = TextFieldValue(""), showEmojiPicker = false, replyingTo = null)
            }
            sendInProgress = false
            // The flush is scheduled after sendInProgress is released.
            app.outboxProcessor.scheduleFlush(contactId, urgent = true)
        }
    }

    fun startReply(message: MessageEntity) {
        // The reply preview is taken from the message at this moment and stored in the draft, and
        // the action sheet is closed.
        _state.update {
            it.copy(
                replyingTo = ReplyTarget(
                    clientMessageId = message.clientMessageId,
                    preview = app.messageRepository.previewForMessage(message),
                    isMine = message.isMine
                ),
                messageActionTarget = null
            )
        }
    }

    fun cancelReply() {
        _state.update { it.copy(replyingTo = null) }
    }

    fun showMessageActions(message: MessageEntity) {
        _state.update { it.copy(messageActionTarget = message) }
    }

    fun dismissMessageActions() {
        _state.update { it.copy(messageActionTarget = null) }
    }

    /**
     * Clears both the action sheet and any pending delete confirmation once the row is deleted.
     */
    fun deleteMessageLocal(message: MessageEntity) {
        viewModelScope.launch {
            app.messageRepository.deleteMessage(message)
            dismissMessageActions()
            cancelDeleteConfirm()
        }
    }

    fun deleteMessageForAll(message: MessageEntity) {
        // The delete-for-all work is done by ChatViewModelDeleteMessageForAll, invoked on
        // viewModelScope.
        viewModelScope.launch { ChatViewModelDeleteMessageForAll(message, this@ChatViewModel)() }
    }

    /**
     * These request methods only record the pending delete for a confirmation dialog;
     * confirmDelete carries out the delete.
     */
    fun requestDeleteLocal(message: MessageEntity) {
        _state.update {
            it.copy(
                messageActionTarget = null,
                pendingDeleteMessage = message,
                pendingDeleteForAll = false
            )
        }
    }

    fun requestDeleteForAll(message: MessageEntity) {
        _state.update {
            it.copy(
                messageActionTarget = null,
                pendingDeleteMessage = message,
                pendingDeleteForAll = true
            )
        }
    }

    fun confirmDelete() {
        // Without a pending message this does nothing; the stored pendingDeleteForAll flag picks
        // the path.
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
        _state.update { it.copy(messageActionTarget = null, messageDetailsTarget = message) }
    }

    fun dismissMessageDetails() {
        _state.update { it.copy(messageDetailsTarget = null) }
    }

    fun retryMessage(message: MessageEntity) {
        viewModelScope.launch {
            // The row is reset through the repository before an urgent outbox flush, so the retry
            // goes out without waiting.
            app.messageRepository.retryOutgoingMessage(message)
            dismissMessageActions()
            app.outboxProcessor.scheduleFlush(contactId, urgent = true)
        }
    }

    fun scrollToQuotedMessage(clientMessageId: String) {
        viewModelScope.launch {
            // The lookup is limited to this contact; an unknown id does nothing.
            val target = app.messageRepository.getByClientMessageId(contactId, clientMessageId) ?: return@launch
            _state.update {
                it.copy(scrollToMessageId = target.id, highlightedMessageId = target.id)
            }
            // The highlight lasts 1800 ms, while the scroll request stays set until
            // clearScrollRequest is called.
            delay(1800)
            // Drop the highlight only if no other message has been highlighted meanwhile.
            _state.update {
                if (it.highlightedMessageId == target.id) it.copy(highlightedMessageId = null) else it
            }
        }
    }

    fun clearScrollRequest() {
        _state.update { it.copy(scrollToMessageId = null) }
    }

    fun showMuteSettings() {
        _state.update { it.copy(showMuteDialog = true) }
    }

    fun dismissMuteDialog() {
        _state.update { it.copy(showMuteDialog = false) }
    }

    fun setNotificationsMutedUntil(until: Long) {
        viewModelScope.launch {
            // The repository returns a Result; on success the stored contact is replaced with the
            // returned row, and on failure the dialog stays open with an error.
            app.contactRepository.setNotificationsMutedUntil(contactId, until)
                .onSuccess { c ->
                    _state.update { it.copy(contact = c, showMuteDialog = false) }
                }
                .onFailure { showError(app.getString(R.string.error_save_setting)) }
        }
    }

    fun toggleSearch() {
        _state.update {
            // Closing the search also resets the query, matches and index; opening it keeps
            // everything else.
            if (it.showSearch) {
                it.copy(
                    showSearch = false,
                    searchQuery = "",
                    searchMatchIds = emptyList(),
                    searchMatchIndex = 0,
                )
            } else {
                it.copy(showSearch = true)
            }
        }
    }

    fun updateSearchQuery(query: String) {
        // Matches are computed from the current message snapshot on the calling thread, so
        // messages that arrive later are matched only after the query changes. The first match, or
        // null when none is found, becomes the scroll target.
        val matches = ChatSearch.filterMessages(messages.value, query, ChatSearchMatches(ChatSearch)).map { it.id }
        _state.update {
            it.copy(
                searchQuery = query,
                searchMatchIds = matches,
                searchMatchIndex = 0,
                scrollToMessageId = matches.firstOrNull(),
            )
        }
    }

    fun nextSearchMatch() {
        val matches = _state.value.searchMatchIds
        if (matches.isEmpty()) return
        // Wraps around at the end. Example: with 3 matches, index 2 moves to 0.
        val next = (_state.value.searchMatchIndex + 1) % matches.size
        _state.update { it.copy(searchMatchIndex = next, scrollToMessageId = matches[next]) }
    }

    fun previousSearchMatch() {
        val matches = _state.value.searchMatchIds
        if (matches.isEmpty()) return
        // Wraps backwards. Example: with 3 matches, index 0 moves to 2.
        val prev = if (_state.value.searchMatchIndex <= 0) matches.lastIndex else _state.value.searchMatchIndex - 1
        _state.update { it.copy(searchMatchIndex = prev, scrollToMessageId = matches[prev]) }
    }

    fun showConnectionDetails() {
        _state.update { it.copy(showConnectionDetails = true) }
    }

    fun dismissConnectionDetails() {
        _state.update { it.copy(showConnectionDetails = false) }
    }

    fun showRenameDialog() {
        _state.update {
            // Opening the dialog fills the draft with the current name, or an empty string when
            // the contact is unknown.
            it.copy(errorMessage = null, showRenameDialog = true, renameDraft = it.contact?.name.orEmpty())
        }
    }

    fun updateRenameDraft(value: String) {
        _state.update { it.copy(errorMessage = null, renameDraft = value) }
    }

    fun dismissRenameDialog() {
        _state.update { it.copy(showRenameDialog = false, renameDraft = "") }
    }

    fun confirmRename() {
        val name = _state.value.renameDraft.trim()
        // A blank name keeps the dialog open and shows an error, without calling the repository.
        if (name.isEmpty()) {
            _state.update { it.copy(errorMessage = app.getString(R.string.error_contact_name_required)) }
            return
        }
        viewModelScope.launch {
            app.contactRepository.rename(contactId, name)
                .onSuccess { c ->
                    _state.update { it.copy(contact = c, showRenameDialog = false, renameDraft = "") }
                }
                .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
        }
    }

    fun showClearHistoryDialog() {
        _state.update { it.copy(showClearHistoryDialog = true) }
    }

    fun dismissClearHistoryDialog() {
        _state.update { it.copy(showClearHistoryDialog = false) }
    }

    /** Удалить все сообщения в текущем чате. */
    fun clearChatHistory() {
        viewModelScope.launch {
            // The dialog is closed only after the repository call returns.
            app.messageRepository.clearContactHistory(contactId)
            dismissClearHistoryDialog()
        }
    }

    fun showAutoDeleteSettings() {
        _state.update { it.copy(showAutoDeleteDialog = true) }
    }

    fun dismissAutoDeleteDialog() {
        _state.update { it.copy(showAutoDeleteDialog = false) }
    }

    fun setContactAutoDeleteSeconds(seconds: Long) {
        viewModelScope.launch {
            // Same Result pattern as the mute setting: the returned row replaces the stored
            // contact and the dialog closes only on success.
            app.contactRepository.setAutoDeleteSeconds(contactId, seconds)
                .onSuccess { updated -> _state.update { it.copy(contact = updated, showAutoDeleteDialog = false) } }
                .onFailure { showError(app.getString(R.string.error_save_setting)) }
        }
    }

    fun showCompressImagesSettings() {
        _state.update { it.copy(showCompressImagesDialog = true) }
    }

    fun dismissCompressImagesDialog() {
        _state.update { it.copy(showCompressImagesDialog = false) }
    }

    fun setContactCompressImages(compress: Boolean) {
        viewModelScope.launch {
            app.contactRepository.setCompressImages(contactId, compress)
                .onSuccess { updated -> _state.update { it.copy(contact = updated, showCompressImagesDialog = false) } }
                .onFailure { showError(app.getString(R.string.error_save_setting)) }
        }
    }

    private fun outgoingExpiresAt(): Long? =
        app.messageRepository.expiresAtFromNow(_state.value.contact?.autoDeleteSeconds ?: 0L)

    private fun replyOptions(): Pair<String?, String?> {
        // Returns a pair of nulls when no reply is in progress.
        val target = _state.value.replyingTo ?: return null to null
        return target.clientMessageId to target.preview
    }

    /**
     * Bundles the reply id, reply preview and expiry in that order for attachment senders.
     */
    internal fun createOptions(): Triple<String?, String?, Long?> {
        val (replyToId, replyPreview) = replyOptions()
        return Triple(replyToId, replyPreview, outgoingExpiresAt())
    }

    fun addFromUri(uri: Uri) {
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                // The copy runs on the IO dispatcher; a null result and a thrown exception show
                // different error strings.
                val stored = withContext(Dispatchers.IO) {
                    readStoredAttachment(uri)
                }
                if (stored != null) {
                    addStoredAttachment(stored)
                } else {
                    showError(app.getString(R.string.error_read_file))
                }
            } catch (e: Exception) {
                MeshLog.e("addFromUri failed", e)
                showError(app.getString(R.string.error_file_read))
            } finally {
                // The preparing flag is cleared in finally on every path, including the error
                // ones.
                setPreparingAttachment(false)
            }
        }
    }

    /**
     * Добавить уже готовый локальный файл.
     */
    fun addLocal(file: File, fileName: String, mimeType: String) {
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                // When a stored attachment is rejected by the size checks, addStoredAttachment
                // deletes the passed file.
                if (!file.exists()) {
                    showError(app.getString(R.string.error_file_not_exists))
                    return@launch
                }
                // The message type is derived from the MIME type alone; the file name does not
                // affect it.
                val type = MessageType.fromMime(mimeType)
                addStoredAttachment(StoredAttachment(file, fileName, mimeType, type))
            } catch (e: Exception) {
                MeshLog.e("addLocal failed", e)
                showError(app.getString(R.string.error_file_read))
            } finally {
                setPreparingAttachment(false)
            }
        }
    }

    /** Przygotowuje pliki w podglądzie bez wysyłania. */
    fun prepareMultipleFromUris(uris: List<Uri>) {
        // An empty list returns at once, without toggling the preparing flag.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                var prepared = 0
                uris.forEach { uri ->
                    try {
                        val stored = withContext(Dispatchers.IO) { prepareStoredAttachment(uri) }
                        if (stored != null) {
                            if (tryAddStoredAttachment(stored)) {
                                prepared++
                            } else {
                                stored.file.delete()
                            }
                        }
                    } catch (e: Exception) {
                        MeshLog.e("prepareMultipleFromUris failed for $uri", e)
                    }
                }
                // The general error is shown only when no file was added; size errors from
                // tryAddStoredAttachment are shown on their own.
                if (prepared == 0) {
                    showError(app.getString(R.string.error_read_files))
                }
            } finally {
                setPreparingAttachment(false)
            }
        }
    }

    private suspend fun addStoredAttachment(stored: StoredAttachment) {
        if (!tryAddStoredAttachment(stored)) {
            stored.file.delete()
        }
    }

    /**
     * Compression runs on the IO dispatcher first, so both size limits apply to the compressed
     * file. The per-file check comes before the total check; on either failure the draft is left
     * unchanged and false is returned. The new item is appended to the current draft, and any
     * caption already written is kept.
     */
    private suspend fun tryAddStoredAttachment(stored: StoredAttachment): Boolean {
        val prepared = withContext(Dispatchers.IO) { compressIfImage(stored) }
        // 25 MiB per file
        if (prepared.file.length() > 26_214_400L) {
            showError(app.getString(R.string.error_file_too_large))
            return false
        }
        val newItem = PendingAttachment(
            file = prepared.file,
            fileName = prepared.fileName,
            mimeType = prepared.mimeType,
            messageType = prepared.messageType
        )
        val currentDraft = _state.value.pendingAttachments
        val items = (currentDraft?.items ?: emptyList()) + newItem
        if (!validateTotalSize(items)) return false
        val caption = currentDraft?.caption.orEmpty()
        _state.update { it.copy(pendingAttachments = PendingAttachmentsDraft(items, caption)) }
        return true
    }

    private fun compressIfImage(stored: StoredAttachment): StoredAttachment {
        val contact = _state.value.contact
        // Compression is skipped only for a known contact with compressImages off; an unknown
        // contact is compressed.
        if (contact != null && !contact.compressImages) return stored
        val compressed = ImageCompressor.compressIfNeeded(stored.file, stored.mimeType)
        // The compressor hands back the same file when nothing was changed
        if (compressed === stored.file) return stored
        // The extension is replaced with .jpg. Example: "photo.png" gives "photo.jpg", and "scan"
        // (no dot) gives "scan.jpg". A blank base, as in ".png", falls back to a fixed name.
        val baseName = stored.fileName.substringBeforeLast('.', stored.fileName)
            .ifBlank { "zdjecie" }
        return stored.copy(
            file = compressed,
            fileName = "$baseName.jpg",
            mimeType = "image/jpeg",
            messageType = "IMAGE"
        )
    }

    private fun validateTotalSize(items: List<PendingAttachment>): Boolean {
        // Sizes are read from disk at each check. Example: two 15 MiB files total 30 MiB, which is
        // over the limit, so the second file is rejected.
        val total = items.sumOf { it.file.length() }
        // 25 MiB for all pending files together
        if (total > 26_214_400L) {
            showError(app.getString(R.string.error_files_too_large))
            return false
        }
        return true
    }

    fun updatePendingCaption(caption: String) {
        // Does nothing when no draft exists.
        _state.update { state ->
            state.pendingAttachments?.let { draft ->
                state.copy(pendingAttachments = draft.copy(caption = caption))
            } ?: state
        }
    }

    fun removePendingItem(index: Int) {
        val draft = _state.value.pendingAttachments ?: return
        if (index !in draft.items.indices) return
        val removed = draft.items[index]
        // The file is deleted before the state is updated, and removing the last item drops the
        // whole draft. Out-of-range indexes are ignored.
        removed.file.delete()
        val remaining = draft.items.toMutableList().apply { removeAt(index) }
        _state.update { state ->
            state.copy(
                pendingAttachments = when {
                    remaining.isEmpty() -> null
                    else -> draft.copy(items = remaining)
                }
            )
        }
    }

    fun confirmPending() {
        // The draft is captured at call time, so later edits to the caption or items are not part
        // of this send.
        val draft = _state.value.pendingAttachments ?: return
        if (draft.items.isEmpty()) return
        if (sendInProgress) return
        sendInProgress = true
        viewModelScope.launch {
            sendPendingAttachments(draft)
            sendInProgress = false
        }
    }

    fun cancelPending() {
        val draft = _state.value.pendingAttachments ?: return
        // Every pending file is deleted from disk along with the draft.
        draft.items.forEach { it.file.delete() }
        _state.update { it.copy(pendingAttachments = null) }
    }

    fun onCameraPhotoSaved(success: Boolean) {
        // Only failure is handled here; a successful photo is not added by this method.
        if (!success) showError(app.getString(R.string.error_save_photo))
    }

    /**
     * The camera writes to the file behind the returned Uri; onCameraPhotoSaved receives only the
     * success flag.
     */
    fun createCameraOutput(): Pair<File, Uri> =
        app.attachmentStorage.createCameraOutput(contactId)

    fun reconnect() {
        // Does nothing while the contact is unknown or a connect job is already running.
        _state.value.contact?.let { connectTo(it, showConnecting = true) }
    }

    fun disconnect() {
        // Only the transport is dropped; the retry loop keeps running.
        app.transport.disconnect()
    }

    fun showImageGallery(paths: List<String>, initialIndex: Int = 0) {
        if (paths.isEmpty()) return
        _state.update {
            it.copy(
                imageGallery = ImageGalleryPreview(
                    paths = paths,
                    initialIndex = initialIndex.coerceIn(0, paths.lastIndex)
                )
            )
        }
    }

    fun dismissImageGallery() {
        _state.update { it.copy(imageGallery = null) }
    }

    fun showVideoPlayer(path: String, title: String? = null) {
        _state.update {
            it.copy(videoPlayer = VideoPlayerPreview(path = path, title = title))
        }
    }

    fun dismissVideoPlayer() {
        _state.update { it.copy(videoPlayer = null) }
    }

    fun startVoiceRecording() {
        // Only one recording at a time, and none while a recorded draft is waiting to be sent or
        // discarded.
        if (_state.value.voiceRecording != null ||
            voiceRecorder != null ||
            _state.value.pendingVoice != null
        ) {
            return
        }

        try {
            // The output file is created before the recorder, and the recorder is stored before
            // start() so the catch block can discard it.
            val outputFile = app.attachmentStorage.createVoiceOutput(
                contactId = contactId,
                extension = VoiceRecorder.preferredExtension()
            )
            val recorder = VoiceRecorder(getApplication(), outputFile)
            voiceRecorder = recorder
            recorder.start()
            // The recording state stores the start time from System.currentTimeMillis.
            _state.update { it.copy(voiceRecording = VoiceRecordingState(System.currentTimeMillis())) }
            // Stop and keep the recording automatically after two minutes.
            voiceMaxDurationJob = viewModelScope.launch {
                // The timer calls stopVoiceRecording(send = true), which keeps the recording as a
                // draft; nothing is sent yet.
                delay(MAX_VOICE_MS)
                stopVoiceRecording(send = true)
            }
        } catch (error: Exception) {
            MeshLog.e("startVoiceRecording failed", error)
            voiceRecorder?.discard()
            voiceRecorder = null
            _state.update { it.copy(voiceRecording = null) }
            showError(app.getString(R.string.error_start_recording))
        }
    }

    fun stopVoiceRecording(send: Boolean) {
        // The timer and recording state are cleared first, even when no recorder exists.
        voiceMaxDurationJob?.cancel()
        voiceMaxDurationJob = null
        _state.update { it.copy(voiceRecording = null) }
        val recorder = voiceRecorder ?: return
        voiceRecorder = null

        // recorder.stop returns the duration in milliseconds; if it throws, the recording is
        // discarded.
        val durationMs = try {
            recorder.stop()
        } catch (error: Exception) {
            MeshLog.e("stopVoiceRecording failed", error)
            recorder.discard()
            return
        }

        // Recordings shorter than one second are dropped.
        if (!send || durationMs < MIN_VOICE_MS) {
            recorder.discard()
            if (send && durationMs < MIN_VOICE_MS) {
                showError(app.getString(R.string.error_hold_longer))
            }
            return
        }

        val file = recorder.outputFile
        if (!file.exists() || file.length() == 0L) {
            recorder.discard()
            showError(app.getString(R.string.error_empty_recording))
            return
        }
        // 25 MiB size limit for a voice attachment.
        if (file.length() > 26_214_400L) {
            recorder.discard()
            showError(app.getString(R.string.error_recording_too_long))
            return
        }

        // The duration measured from the file is used when it is positive; otherwise the
        // recorder's own value is used.
        val actualDurationMs = AudioUtils.durationMs(file.absolutePath)
            .takeIf { it > 0 }
            ?: durationMs.toInt()
        // The recording becomes a draft only; confirmPendingVoice sends it and cancelPendingVoice
        // deletes it.
        _state.update {
            it.copy(
                pendingVoice = PendingVoiceDraft(
                    file = file,
                    fileName = recorder.fileName,
                    mimeType = recorder.mimeType,
                    durationMs = actualDurationMs
                )
            )
        }
    }

    fun confirmPendingVoice() {
        val pending = _state.value.pendingVoice ?: return
        if (sendInProgress) return
        sendInProgress = true
        // Playback is stopped first because the draft's own file may be playing in preview.
        stopVoicePlayback()
        viewModelScope.launch {
            val options = createOptions()
            // Sent as type VOICE with an empty caption and the current reply and expiry options.
            app.messageRepository.createOutgoingAttachment(
                contactId = contactId,
                file = pending.file,
                fileName = pending.fileName,
                mimeType = pending.mimeType,
                messageType = "VOICE",
                caption = "",
                replyToClientMessageId = options.first,
                replyPreview = options.second,
                expiresAt = options.third
            )
            // The draft and reply are cleared after the row is stored, and the outbox is then
            // flushed urgently.
            _state.update { it.copy(pendingVoice = null, replyingTo = null) }
            sendInProgress = false
            app.outboxProcessor.scheduleFlush(contactId, urgent = true)
        }
    }

    fun cancelPendingVoice() {
        // Playback is stopped even when there is no draft.
        stopVoicePlayback()
        val pending = _state.value.pendingVoice ?: return
        pending.file.delete()
        _state.update { it.copy(pendingVoice = null) }
    }

    /**
     * The preview is keyed by file path: the same path playing is paused, the same path paused is
     * resumed with the stored duration, and any other path replaces the player. The messageId
     * stays at its default, so the preview never matches a message row.
     */
    fun togglePendingVoicePreview() {
        val pending = _state.value.pendingVoice ?: return
        val path = pending.file.absolutePath
        viewModelScope.launch {
            val current = _voicePlayback.value
            if (current.path == path && current.isPlaying) {
                pauseVoicePlayback()
                return@launch
            }
            if (current.path == path) {
                mediaPlayer?.start()
                _voicePlayback.update { it.copy(isPlaying = true) }
                startVoiceProgressUpdates(current.durationMs)
                return@launch
            }
            stopVoicePlayback()
            try {
                val player = withContext(Dispatchers.Main) { ChatViewModelTogglePendingVoicePreviewPlayer(path)() }
                mediaPlayer = player
                // Clamped to at least 1 ms, so the progress division cannot divide by zero.
                val duration = player.duration.coerceAtLeast(1)
                // On completion the player is released and the state reset.
                player.setOnCompletionListener { stopVoicePlayback() }
                player.start()
                _voicePlayback.value = VoicePlaybackState(
                    path = path,
                    isPlaying = true,
                    durationMs = duration
                )
                startVoiceProgressUpdates(duration)
            } catch (error: Exception) {
                MeshLog.e("togglePendingVoicePreview failed", error)
                showError(app.getString(R.string.error_play_recording))
            }
        }
    }

    /**
     * Keyed by message id: a second tap on the same message pauses or resumes, and a tap on
     * another message replaces the player. Messages without an attachment path are ignored.
     */
    fun toggleVoicePlayback(message: MessageEntity) {
        val path = message.attachmentPath ?: return
        viewModelScope.launch {
            val current = _voicePlayback.value
            if (current.messageId == message.id) {
                if (current.isPlaying) {
                    pauseVoicePlayback()
                } else {
                    mediaPlayer?.start()
                    _voicePlayback.update { it.copy(isPlaying = true) }
                    startVoiceProgressUpdates(current.durationMs)
                }
                return@launch
            }

            stopVoicePlayback()
            try {
                val player = withContext(Dispatchers.Main) { ChatViewModelToggleVoicePlaybackPlayer(path)() }
                mediaPlayer = player
                val durationMs = player.duration.coerceAtLeast(1)
                player.setOnCompletionListener { stopVoicePlayback() }
                player.start()
                _voicePlayback.value = VoicePlaybackState(
                    messageId = message.id,
                    path = path,
                    isPlaying = true,
                    progress = 0f,
                    durationMs = durationMs,
                )
                startVoiceProgressUpdates(durationMs)
            } catch (e: Exception) {
                MeshLog.e("toggleVoicePlayback failed", e)
                // A failed setup also resets the playback state before the error is shown.
                stopVoicePlayback()
                showError(app.getString(R.string.error_play_recording))
            }
        }
    }

    /**
     * Polls every 100 ms and stops once the player is null or no longer playing. Example: position
     * 4500 of 9000 ms gives 0.5, clamped to 0..1.
     */
    private fun startVoiceProgressUpdates(durationMs: Int) {
        voiceProgressJob?.cancel()
        voiceProgressJob = viewModelScope.launch {
            while (isActive) {
                val player = mediaPlayer ?: break
                if (!player.isPlaying) break
                val progress = player.currentPosition.toFloat() / durationMs.coerceAtLeast(1)
                _voicePlayback.update { it.copy(progress = progress.coerceIn(0f, 1f)) }
                delay(100)
            }
        }
    }

    /**
     * Keeps the player and its position, so a later start() resumes from the same point.
     */
    fun pauseVoicePlayback() {
        mediaPlayer?.pause()
        _voicePlayback.update { it.copy(isPlaying = false) }
        voiceProgressJob?.cancel()
    }

    fun stopVoicePlayback() {
        voiceProgressJob?.cancel()
        // stop and release each have their own try, so release still runs when stop throws, and
        // the state is always reset.
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {
        }
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
        _voicePlayback.value = VoicePlaybackState()
    }

    fun startVoiceCall(withVideo: Boolean = false) {
        // Ignored when the contact is unknown or any call is not idle.
        val contact = _state.value.contact ?: return
        if (app.voiceCallManager.state.value.phase != CallPhase.IDLE) return

        val privacyMode = app.settingsRepository.getCallPrivacyMode()
        viewModelScope.launch {
            val mediaPath = app.resolveCallMediaPath(contact, withVideo)
            val lanReachable = app.hasLanCallReachable(contact)
            // The relay warning is shown only in WEBRTC_QUALITY mode when the resolver requires
            // it; the video flag is kept for confirmRelayCall. Every other case starts the call
            // directly.
            if (
                privacyMode == CallPrivacyMode.WEBRTC_QUALITY &&
                CallMediaPathResolver.requiresRelayWarning(mediaPath, lanReachable)
            ) {
                _state.update {
                    it.copy(
                        showRelayWarning = true,
                        pendingCallWithVideo = withVideo,
                    )
                }
                return@launch
            }
            app.voiceCallManager.startOutgoing(contactId, withVideo)
        }
    }

    fun confirmTorMaxVideoCall() {
        _state.update { it.copy(showTorVideoInfo = false) }
        // This always starts an audio-only call.
        app.voiceCallManager.startOutgoing(contactId, withVideo = false)
    }

    fun dismissTorVideoInfo() {
        _state.update { it.copy(showTorVideoInfo = false) }
    }

    fun confirmRelayCall() {
        // The remembered video flag is read before the state reset clears it.
        val withVideo = _state.value.pendingCallWithVideo
        _state.update { it.copy(showRelayWarning = false, pendingCallWithVideo = false) }
        app.voiceCallManager.startOutgoing(contactId, withVideo)
    }

    fun dismissRelayWarning() {
        _state.update { it.copy(showRelayWarning = false, pendingCallWithVideo = false) }
    }

    fun acceptVoiceCall() {
        app.voiceCallManager.acceptIncoming()
    }

    fun rejectVoiceCall() {
        app.voiceCallManager.rejectIncoming()
    }

    fun endVoiceCall() {
        app.voiceCallManager.endCall()
    }

    fun toggleCallMicMute() {
        app.voiceCallManager.toggleMicMute()
    }

    fun toggleCallTorCamera() {
        app.voiceCallManager.toggleTorCamera()
    }

    fun toggleCallStats() {
        app.voiceCallManager.toggleCallStats()
    }

    fun cycleTorVideoQuality() {
        app.voiceCallManager.cycleTorVideoQuality()
    }

    fun toggleCallSpeaker() {
        app.voiceCallManager.toggleSpeaker()
    }

    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    /**
     * Returns the readiness result used by connectTo; the work is done by SessionReadyWithTimeout.
     */
    private suspend fun sessionReady(): Boolean = SessionReadyWithTimeout(this)()

    private suspend fun readStoredAttachment(uri: Uri): StoredAttachment? = StoreUriAttachment(this, uri)()

    /**
     * Used by prepareMultipleFromUris; readStoredAttachment serves addFromUri.
     */
    private suspend fun prepareStoredAttachment(uri: Uri): StoredAttachment? =
        ChatViewModelPrepareMultipleFromUrisStored(this, uri)()

    private suspend fun sendPendingAttachments(draft: PendingAttachmentsDraft) = ConfirmPendingAction(draft, this)()

    /**
     * One error slot: a later error replaces an earlier one until clearError is called.
     */
    private fun showError(message: String) {
        _state.update { it.copy(errorMessage = message) }
    }

    private fun setPreparingAttachment(preparing: Boolean) {
        _state.update { it.copy(isPreparingAttachment = preparing) }
    }


    companion object {
        /**
         * These three constants are in milliseconds.
         */
        private const val SESSION_RETRY_INTERVAL_MS = 20_000L
        private const val MIN_VOICE_MS = 1_000L
        private const val MAX_VOICE_MS = 120_000L
    }
}
