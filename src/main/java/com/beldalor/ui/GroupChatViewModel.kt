/*
 * Drives one group chat screen by keeping a single GroupChatUiState in a StateFlow, which most
 * methods rewrite through update, while the stored message list comes separately from the group
 * message repository. On creation it loads the group and its member names, asks the group
 * dispatcher for a full sync, and watches stored messages so that newly arrived ones stay
 * highlighted for ten seconds. Composing goes through the input field, emoji insertion and an
 * optional pending attachment that is copied, compressed when it is an image, and size-checked
 * before it lands in state. sendMessage writes the outgoing row through the repository, clears the
 * composer, then triggers delivery and another sync. The remaining methods open and close reply,
 * action, details, delete, video and search state.
 */
package com.beldalor.ui

import android.app.Application
import android.net.Uri
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.data.MessageType
import com.beldalor.data.db.GroupMessageEntity
import com.beldalor.util.ImageCompressor
import com.beldalor.util.MeshLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class GroupChatViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {

    /**
     * The cast assumes the running Application is a BeldaLorApp; every repository, the dispatcher
     * and the identity are reached through it.
     */
    private val app = application as BeldaLorApp
    /**
     * checkNotNull throws at construction when the saved state has no "groupId" entry, so every
     * later call can use it as a non-null key.
     */
    private val groupId: String = checkNotNull(savedStateHandle.get<String>("groupId"))

    private val _state = MutableStateFlow(GroupChatUiState())
    val state: StateFlow<GroupChatUiState> = _state.asStateFlow()

    /**
     * Shared only while the screen collects, and kept for five seconds after the last collector
     * leaves so a configuration change does not restart the query; until the first database
     * emission its value is an empty list.
     */
    val messages: StateFlow<List<GroupMessageEntity>> = app.groupMessageRepository.observeMessages(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Guard for the first emission in init; after it flips, knownMessageIds only grows, so ids of
     * deleted messages stay in the set.
     */
    private var initializedMessages = false
    private var knownMessageIds = mutableSetOf<String>()
    /**
     * Maps each highlighted id to the job that will unhighlight it, so a repeat highlight can
     * cancel the older timer.
     */
    private val highlightJobs = ConcurrentHashMap<String, Job>()
    /**
     * Kept outside the UI state; it is set before the send coroutine starts and cleared once the
     * message is stored and the composer reset, so taps in between are ignored.
     */
    private var sendInProgress = false

    init {
        reloadGroup()

        viewModelScope.launch {
            app.groupDispatcher.requestFullGroupSync(groupId)
        }

        // The first emission only records the ids already stored, so existing history is not
        // highlighted when the screen opens. Only ids that appear in later emissions get
        // highlighted. It reads the stored list itself: [messages] would first hand over its
        // empty starting value.
        viewModelScope.launch {
            app.groupMessageRepository.observeMessages(groupId).collect { list ->
                val ids = list.map { it.clientMessageId }
                if (!initializedMessages) {
                    knownMessageIds = ids.toMutableSet()
                    initializedMessages = true
                    return@collect
                }
                // Example: known {a, b} and a new list [a, b, c] give newIds [c]; c joins the
                // known set before highlighting, so a later emission of the same list highlights
                // nothing.
                val newIds = ids.filter { it !in knownMessageIds }
                knownMessageIds.addAll(newIds)
                newIds.forEach { highlightNewMessage(it) }
            }
        }
    }

    /**
     * Called outside any coroutine, so requestFullGroupSync is a plain function; refreshed rows
     * reach the screen through messages, not through this call.
     */
    fun refreshMessages() {
        app.groupDispatcher.requestFullGroupSync(groupId)
    }

    /**
     * Adds the id to the highlighted set at once and removes it ten seconds later. Cancelling an
     * existing job first restarts the full ten seconds when the same id comes again, instead of
     * letting the older timer cut it short.
     */
    private fun highlightNewMessage(clientMessageId: String) {
        highlightJobs[clientMessageId]?.cancel()
        _state.update {
            it.copy(
                highlightedClientMessageIds = it.highlightedClientMessageIds + clientMessageId,
            )
        }
        highlightJobs[clientMessageId] = viewModelScope.launch {
            delay(10_000)
            _state.update {
                it.copy(
                    highlightedClientMessageIds = it.highlightedClientMessageIds - clientMessageId,
                )
            }
            // A cancelled timer stops at delay and never gets here, so it cannot remove the entry
            // of the job that replaced it.
            highlightJobs.remove(clientMessageId)
        }
    }

    private fun reloadGroup() {
        viewModelScope.launch {
            // A missing group leaves the state untouched. Names fall back to "#" plus the contact
            // id when no contact is stored, and are joined with commas in the order the ids come,
            // e.g. ids 3 and 7 with only 3 stored give the name of 3 followed by ", #7".
            val g = app.groupRepository.getGroup(groupId) ?: return@launch
            val ids = app.groupRepository.getMemberContactIds(groupId)
            val nameMap = ids.associateWith { id ->
                app.contactRepository.getById(id)?.name ?: "#$id"
            }
            val othersText = nameMap.values.joinToString(", ")
            // Sending stays disabled while the own fingerprint still owes an answer to the group
            // invite; sendMessage checks this flag first.
            val canSend = !app.groupRepository.needsInviteResponse(g, app.identityManager.fingerprint)
            _state.update {
                it.copy(
                    group = g,
                    memberNames = othersText,
                    memberNameMap = nameMap,
                    canSendMessages = canSend,
                )
            }
        }
    }

    fun updateInput(value: TextFieldValue) {
        _state.update { it.copy(messageInput = value) }
    }

    fun toggleEmojiPicker() {
        _state.update { it.copy(showEmojiPicker = !it.showEmojiPicker) }
    }

    /**
     * Replaces the selection, or inserts at the caret when it is collapsed, and puts the caret
     * after the emoji. Example: text "hi", selection 1..2 and a two-unit emoji give "h" plus the
     * emoji with the caret at 3. The picker stays open so more emoji can follow.
     */
    fun insertEmoji(emoji: String) {
        val field = _state.value.messageInput
        val sel = field.selection
        // Both ends are clamped so a selection past the end of the text cannot make substring
        // throw; min/max keep a backward selection from duplicating text.
        val start = sel.min.coerceIn(0, field.text.length)
        val end = sel.max.coerceIn(0, field.text.length)
        val newText = field.text.substring(0, start) + emoji + field.text.substring(end)
        val cursor = start + emoji.length
        _state.update {
            it.copy(
                messageInput = TextFieldValue(
                    text = newText,
                    selection = TextRange(cursor),
                ),
                showEmojiPicker = true,
            )
        }
    }

    /**
     * Text and attachment are read before the coroutine starts, but reply target and group are
     * read inside it. Recipients are only the accepted members, looked up at send time.
     */
    fun sendMessage() {
        val text = _state.value.messageInput.text.trim()
        val attachment = _state.value.pendingAttachment
        if (text.isEmpty() && attachment == null) return
        if (!_state.value.canSendMessages) return
        if (sendInProgress) return
        sendInProgress = true
        viewModelScope.launch {
            val recipients = app.groupRepository.getAcceptedMemberContactIds(groupId)
            val senderName = app.broadcastName()
            val replyTarget = _state.value.replyingTo
            val group = _state.value.group
            // Falls back to 0 while the group has not loaded yet.
            val ttlSec = group?.autoDeleteSeconds ?: 0L

            if (attachment != null) {
                app.groupMessageRepository.createOutgoingAttachment(
                    groupId = groupId,
                    file = attachment.file,
                    fileName = attachment.fileName,
                    mimeType = attachment.mimeType,
                    messageType = attachment.messageType,
                    caption = text,
                    ownFingerprint = app.identityManager.fingerprint,
                    ownDisplayName = senderName,
                    recipientContactIds = recipients,
                    autoDeleteSeconds = ttlSec,
                    replyToClientMessageId = replyTarget?.clientMessageId,
                    replyPreview = replyTarget?.preview,
                )
            } else {
                app.groupMessageRepository.createOutgoing(
                    groupId = groupId,
                    text = text,
                    ownFingerprint = app.identityManager.fingerprint,
                    ownDisplayName = senderName,
                    recipientContactIds = recipients,
                    autoDeleteSeconds = ttlSec,
                    replyToClientMessageId = replyTarget?.clientMessageId,
                    replyPreview = replyTarget?.preview,
                )
            }
            // The composer is cleared only after the row exists, so the typed text stays visible
            // until then.
            _state.update {
                it.copy(
                    messageInput = TextFieldValue(""),
                    showEmojiPicker = false,
                    replyingTo = null,
                    pendingAttachment = null,
                )
            }
            sendInProgress = false
            // Delivery and sync start after the flag is released, so a slow delivery does not
            // block the next send.
            app.deliverGroupOutgoing(groupId)
            app.groupDispatcher.requestFullGroupSync(groupId)
        }
    }

    /**
     * Copying runs on the IO dispatcher; a null result and an exception map to two different error
     * strings. The finally block resets the busy flag on every path, including cancellation.
     */
    fun addFromUri(uri: Uri) {
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                val copied = withContext(Dispatchers.IO) {
                    app.attachmentStorage.copyFromUriForGroup(groupId, uri)
                }
                if (copied != null) {
                    prepareAttachment(copied.file, copied.fileName, copied.mimeType, copied.messageType)
                } else {
                    showError(app.getString(R.string.error_read_file))
                }
            } catch (e: Exception) {
                MeshLog.e("group addFromUri failed", e)
                showError(app.getString(R.string.error_file_read))
            } finally {
                setPreparingAttachment(false)
            }
        }
    }

    /**
     * For files already on disk: the type comes from the MIME type, and a missing file only shows
     * an error, still passing through finally.
     */
    fun addLocal(file: File, fileName: String, mimeType: String) {
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                if (!file.exists()) {
                    showError(app.getString(R.string.error_file_not_exists))
                    return@launch
                }
                val messageType = MessageType.fromMime(mimeType)
                prepareAttachment(file, fileName, mimeType, messageType)
            } finally {
                setPreparingAttachment(false)
            }
        }
    }

    /**
     * Only the type string "IMAGE" triggers compression. The result is compared by identity with
     * the input to decide whether name and MIME are rewritten.
     */
    private suspend fun prepareAttachment(
        file: File,
        fileName: String,
        mimeType: String,
        messageType: String,
    ) {
        var finalFile = file
        var finalName = fileName
        var finalMime = mimeType
        var finalType = messageType
        if (messageType == "IMAGE") {
            val compressed = withContext(Dispatchers.IO) {
                ImageCompressor.compressIfNeeded(file, mimeType)
            }
            finalFile = compressed
            // A different file means the image was re-encoded as JPEG
            if (compressed !== file) {
                // substringBeforeLast keeps the whole name when it has no dot, so "photo" becomes
                // "photo.jpg"; ".png" leaves a blank base and becomes "zdjecie.jpg".
                val baseName = fileName.substringBeforeLast('.').ifBlank { "zdjecie" }
                finalName = "$baseName.jpg"
                finalMime = "image/jpeg"
                finalType = "IMAGE"
            }
        }

        // 25 MiB limit
        if (finalFile.length() > 26_214_400L) {
            showError(app.getString(R.string.error_file_too_large))
            return
        }
        // A new attachment replaces the previous one in state; only clearPendingAttachment deletes
        // a file.
        _state.update {
            it.copy(
                pendingAttachment = PendingAttachment(
                    file = finalFile,
                    fileName = finalName,
                    mimeType = finalMime,
                    messageType = finalType,
                ),
            )
        }
    }

    /**
     * The boolean from delete is ignored, so the attachment leaves state even when the file could
     * not be removed.
     */
    fun clearPendingAttachment() {
        _state.value.pendingAttachment?.file?.delete()
        _state.update { it.copy(pendingAttachment = null) }
    }

    /**
     * The preview is computed once here and sent along with the reply; starting a reply also
     * closes the action sheet.
     */
    fun startReply(message: GroupMessageEntity) {
        _state.update {
            it.copy(
                replyingTo = ReplyTarget(
                    clientMessageId = message.clientMessageId,
                    preview = app.groupMessageRepository.previewForMessage(message),
                    isMine = message.isMine,
                ),
                messageActionTarget = null,
            )
        }
    }

    fun cancelReply() {
        _state.update { it.copy(replyingTo = null) }
    }

    fun showMessageActions(message: GroupMessageEntity) {
        _state.update { it.copy(messageActionTarget = message) }
    }

    fun dismissMessageActions() {
        _state.update { it.copy(messageActionTarget = null) }
    }

    /**
     * Recipient records are fetched only for own messages; received ones get an empty list. The
     * action sheet closes only once the lookup finishes.
     */
    fun showMessageDetails(message: GroupMessageEntity) {
        viewModelScope.launch {
            val recipients = if (message.isMine) {
                app.groupMessageRepository.getRecipients(groupId, message.clientMessageId)
            } else {
                emptyList()
            }
            _state.update {
                it.copy(
                    messageActionTarget = null,
                    messageDetailsTarget = message,
                    messageDetailsRecipients = recipients,
                )
            }
        }
    }

    fun dismissMessageDetails() {
        _state.update { it.copy(messageDetailsTarget = null, messageDetailsRecipients = emptyList()) }
    }

    fun requestDeleteLocal(message: GroupMessageEntity) {
        _state.update { it.copy(messageActionTarget = null, pendingDeleteMessage = message) }
    }

    fun confirmDeleteLocal() {
        // The target is read before launching; the confirmation stays pending until deleteMessage
        // returns.
        val msg = _state.value.pendingDeleteMessage ?: return
        viewModelScope.launch {
            app.groupMessageRepository.deleteMessage(msg)
            _state.update { it.copy(pendingDeleteMessage = null) }
        }
    }

    fun cancelDeleteConfirm() {
        _state.update { it.copy(pendingDeleteMessage = null) }
    }

    fun showVideoPlayer(path: String, title: String? = null) {
        _state.update {
            it.copy(videoPlayer = VideoPlayerPreview(path = path, title = title))
        }
    }

    fun dismissVideoPlayer() {
        _state.update { it.copy(videoPlayer = null) }
    }

    /**
     * Closing resets query, matches and index so reopening starts empty; opening changes only the
     * visibility.
     */
    fun toggleSearch() {
        _state.update {
            if (it.showSearch) it.copy(
                showSearch = false,
                searchQuery = "",
                searchMatchIds = emptyList(),
                searchMatchIndex = 0,
            )
            else it.copy(showSearch = true)
        }
    }

    /**
     * Searches the current snapshot of messages, which is still empty before the first emission;
     * every new query jumps to the first match, or to none when nothing matches.
     */
    fun updateSearchQuery(query: String) {
        val matches = ChatSearch.filterMessages(
            messages = messages.value,
            query = query,
            matcher = ChatSearch::matchesGroupMessage,
        ).map { it.clientMessageId }
        _state.update {
            it.copy(
                searchQuery = query,
                searchMatchIds = matches,
                searchMatchIndex = 0,
                scrollToClientMessageId = matches.firstOrNull(),
            )
        }
    }

    fun nextSearchMatch() {
        val ids = _state.value.searchMatchIds
        if (ids.isEmpty()) return
        // Wraps around: with 3 matches and index 2, next is 0.
        val next = (_state.value.searchMatchIndex + 1) % ids.size
        _state.update { it.copy(searchMatchIndex = next, scrollToClientMessageId = ids[next]) }
    }

    fun previousSearchMatch() {
        val ids = _state.value.searchMatchIds
        if (ids.isEmpty()) return
        // Wraps the other way: index 0 with 3 matches goes to 2.
        val prev = if (_state.value.searchMatchIndex <= 0) ids.lastIndex else _state.value.searchMatchIndex - 1
        _state.update { it.copy(searchMatchIndex = prev, scrollToClientMessageId = ids[prev]) }
    }

    /**
     * The screen clears the request after scrolling, so the same id can be requested again later.
     */
    fun clearScrollRequest() {
        _state.update { it.copy(scrollToClientMessageId = null) }
    }

    private fun showError(msg: String) {
        // Only one error is held; a newer one overwrites an older one that was not shown yet.
        _state.update { it.copy(errorMessage = msg) }
    }

    /** The screen calls this once it has shown the error, so the next one can appear. */
    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    private fun setPreparingAttachment(value: Boolean) {
        _state.update { it.copy(isPreparingAttachment = value) }
    }
}
