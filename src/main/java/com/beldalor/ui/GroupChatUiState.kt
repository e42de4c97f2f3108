/*
 * Holds, in one immutable value, what a group chat screen displays: the group and member names,
 * the typed message, reply and attachment drafts, message action, details and delete targets,
 * video preview, search state and errors.
 */
package com.beldalor.ui

import androidx.compose.ui.text.input.TextFieldValue
import com.beldalor.data.db.GroupEntity
import com.beldalor.data.db.GroupMessageEntity
import com.beldalor.data.db.GroupMessageRecipientEntity

/**
 * Every field has a default, so GroupChatUiState() is a starting state with no group, sending
 * allowed, empty input, nothing selected or pending, and search closed; as a data class, updates
 * are made through copy naming only the changed fields.
 */
data class GroupChatUiState(
    val group: GroupEntity? = null,
    val canSendMessages: Boolean = true,
    val memberNames: String = "",
    val memberNameMap: Map<Long, String> = emptyMap(),
    val messageInput: TextFieldValue = TextFieldValue(),
    val showEmojiPicker: Boolean = false,
    val replyingTo: ReplyTarget? = null,
    val messageActionTarget: GroupMessageEntity? = null,
    val messageDetailsTarget: GroupMessageEntity? = null,
    val messageDetailsRecipients: List<GroupMessageRecipientEntity> = emptyList(),
    val pendingDeleteMessage: GroupMessageEntity? = null,
    val pendingAttachment: PendingAttachment? = null,
    val videoPlayer: VideoPlayerPreview? = null,
    val errorMessage: String? = null,
    val showSearch: Boolean = false,
    val searchQuery: String = "",
    val searchMatchIds: List<String> = emptyList(),
    val searchMatchIndex: Int = 0,
    val highlightedClientMessageIds: Set<String> = emptySet(),
    val scrollToClientMessageId: String? = null,
    val isPreparingAttachment: Boolean = false
)
