/*
 * Holds everything the chat screen draws as one immutable value, covering the contact, connection
 * and encryption flags, the text being typed, attachment and voice drafts, open dialogs and search
 * state. Being a data class, it gets structural equality and copy, so an updated snapshot can be
 * made by changing only the fields that differ.
 */
package com.beldalor.ui

import androidx.compose.ui.text.input.TextFieldValue
import com.beldalor.data.db.ContactEntity
import com.beldalor.data.db.MessageEntity

/**
 * Every field has a default, so ChatUiState() is a blank state with no contact, no connection,
 * empty input and no dialogs. A null target means nothing is selected. With no search matches,
 * searchMatchIndex 0 points at nothing, so check that searchMatchIds is non-empty before indexing
 * it.
 */
data class ChatUiState(
    val contact: ContactEntity? = null,
    val isConnected: Boolean = false,
    val isConnecting: Boolean = false,
    val isEncrypted: Boolean = false,
    val hasEncryptionKey: Boolean = false,
    val connectionViaTor: Boolean = false,
    val connectionError: String? = null,
    val isContactOnline: Boolean = false,
    val messageInput: TextFieldValue = TextFieldValue(""),
    val showEmojiPicker: Boolean = false,
    val pendingQueueCount: Int = 0,
    val errorMessage: String? = null,
    val imageGallery: ImageGalleryPreview? = null,
    val videoPlayer: VideoPlayerPreview? = null,
    val pendingAttachments: PendingAttachmentsDraft? = null,
    val voiceRecording: VoiceRecordingState? = null,
    val pendingVoice: PendingVoiceDraft? = null,
    val replyingTo: ReplyTarget? = null,
    val messageActionTarget: MessageEntity? = null,
    val messageDetailsTarget: MessageEntity? = null,
    val pendingDeleteMessage: MessageEntity? = null,
    val pendingDeleteForAll: Boolean = false,
    val showAutoDeleteDialog: Boolean = false,
    val showMuteDialog: Boolean = false,
    val showCompressImagesDialog: Boolean = false,
    val showSearch: Boolean = false,
    val searchQuery: String = "",
    val searchMatchIds: List<Long> = emptyList(),
    val searchMatchIndex: Int = 0,
    val showConnectionDetails: Boolean = false,
    val showRenameDialog: Boolean = false,
    val renameDraft: String = "",
    val showClearHistoryDialog: Boolean = false,
    val scrollToMessageId: Long? = null,
    val highlightedMessageId: Long? = null,
    val showRelayWarning: Boolean = false,
    val pendingCallWithVideo: Boolean = false,
    val showTorVideoInfo: Boolean = false,
    val isPreparingAttachment: Boolean = false
)
