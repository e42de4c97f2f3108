/*
 * Renders one group conversation from two flows of a GroupChatViewModel: a UI state object and the
 * list of GroupMessageEntity rows. Every user action is forwarded to the view model: typing,
 * sending, attaching a file from the system content picker, emoji input, search, replying, local
 * delete, details and video playback. The screen then redraws from whatever state comes back.
 * Three effects react to that state: following the newest message, scrolling to a requested
 * message, and showing an error snackbar before asking the view model to clear it. The dialogs
 * after the Scaffold are driven purely by state and appear whenever their target field is
 * non-null.
 */
package com.beldalor.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldalor.R
import com.beldalor.data.DeliveryStatus
import com.beldalor.data.MessageType
import com.beldalor.data.db.GroupMessageEntity
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Navigation is left to the caller through onBack and onEdit; onEdit is only invoked once the
 * state holds a group, because it needs the group id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    onBack: () -> Unit,
    onEdit: (groupId: String) -> Unit,
    viewModel: GroupChatViewModel = viewModel(),
) {
    // State and messages come from separate flows, so the effects below can key on either one
    // alone; collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // GetContent delivers null when the user leaves the picker without choosing, and the let skips
    // that case so addFromUri only ever receives a real Uri.
    val pickFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> uri?.let(viewModel::addFromUri) }

    // Keyed on the count rather than the list, so a change inside an existing row (such as a new
    // delivery status) does not jump the view. Only an added or removed row does; with 5 messages
    // it animates to index 4.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
    // Keyed on both the target id and the list. If the target is not loaded yet, indexOfFirst
    // gives -1 and nothing happens, and the effect reruns when messages change. The request is
    // cleared only after a successful scroll, so it stays pending until the row appears.
    LaunchedEffect(state.scrollToClientMessageId, messages) {
        val target = state.scrollToClientMessageId ?: return@LaunchedEffect
        val index = messages.indexOfFirst { it.clientMessageId == target }
        if (index >= 0) {
            listState.animateScrollToItem(index)
            viewModel.clearScrollRequest()
        }
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, so clearError runs
    // afterwards. If errorMessage changes meanwhile, the effect restarts and the old call is
    // cancelled before its clearError.
    LaunchedEffect(state.errorMessage) {
        val error = state.errorMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(error)
        viewModel.clearError()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                title = {
                    Column {
                        // A generic title is shown while the group is still null.
                        Text(state.group?.name ?: stringResource(R.string.group_chat_fallback), maxLines = 1)
                        Text(
                            state.memberNames,
                            fontSize = 12.sp,
                            color = BeldaLorColors.textSecondary(),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::refreshMessages) {
                        Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh))
                    }
                    IconButton(onClick = viewModel::toggleSearch) {
                        Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.chat_search))
                    }
                    IconButton(onClick = { state.group?.let { onEdit(it.id) } }) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.group_settings_title))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            if (state.showSearch) GroupSearchBar(state, viewModel)
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            ) {
                // Rows are keyed by clientMessageId, so scroll position and item state follow the
                // message rather than its index. These ids must be unique within the list, or
                // LazyColumn throws.
                items(messages, key = { it.clientMessageId }) { message ->
                    val currentMatch = state.searchMatchIds.getOrNull(state.searchMatchIndex)
                    // A row is highlighted if the view model listed it, or if it is the current
                    // search match. getOrNull yields null for an out-of-range index, such as when
                    // there are no matches, so nothing is highlighted by search then. A blank
                    // query never highlights, even if old match ids remain.
                    GroupMessageBubble(
                        message = message,
                        highlighted = message.clientMessageId in state.highlightedClientMessageIds ||
                            (state.showSearch && state.searchQuery.isNotBlank() && message.clientMessageId == currentMatch),
                        viewModel = viewModel,
                    )
                }
            }
            // Shown while a picked file is being prepared, before any pending attachment exists.
            if (state.isPreparingAttachment) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.chat_preparing_attachment), fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // The attachment bar and the reply bar below can both be shown at once, stacked above
            // the input.
            state.pendingAttachment?.let { attachment ->
                GroupComposerBar(attachment.fileName, stringResource(R.string.chat_remove), viewModel::clearPendingAttachment)
            }
            state.replyingTo?.let { reply ->
                GroupComposerBar(stringResource(R.string.chat_reply) + ": " + reply.preview, stringResource(R.string.chat_cancel_quote), viewModel::cancelReply)
            }
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The emoji button, unlike attach, input and send, ignores canSendMessages, so the
                // panel can open even while input is disabled.
                IconButton(onClick = viewModel::toggleEmojiPicker) {
                    Icon(Icons.Filled.EmojiEmotions, contentDescription = stringResource(R.string.chat_emojis))
                }
                IconButton(onClick = { pickFileLauncher.launch("*/*") }, enabled = state.canSendMessages) {
                    Icon(Icons.Filled.AttachFile, contentDescription = stringResource(R.string.chat_attach))
                }
                // The field grows with multi-line text up to 140 dp high; weight(1f) gives it all
                // the width between the buttons.
                OutlinedTextField(
                    value = state.messageInput,
                    onValueChange = viewModel::updateInput,
                    placeholder = { Text(stringResource(R.string.chat_message)) },
                    enabled = state.canSendMessages,
                    modifier = Modifier.weight(1f).heightIn(max = 140.dp),
                )
                IconButton(onClick = viewModel::sendMessage, enabled = state.canSendMessages) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.chat_send))
                }
            }
            if (state.showEmojiPicker) {
                // Adaptive(44.dp) fits as many columns of at least 44 dp as the width allows; for
                // example, 360 dp gives 8 columns. The fixed 150 dp height makes the grid scroll
                // instead of pushing the composer up.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(44.dp),
                    modifier = Modifier.fillMaxWidth().height(150.dp).background(BeldaLorColors.emojiPanelBg()),
                ) {
                    // Each tap passes the emoji to insertEmoji; where it lands in the input is up
                    // to the view model.
                    items(ChatEmojis) { emoji ->
                        Text(
                            emoji,
                            fontSize = 24.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.clickable { viewModel.insertEmoji(emoji) }.padding(8.dp),
                        )
                    }
                }
            }
        }
    }

    // The action dialog stays up while messageActionTarget is set; each row hands the pressed
    // message to the view model, which decides what happens next.
    state.messageActionTarget?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::dismissMessageActions,
            text = {
                Column {
                    ChatActionRow(stringResource(R.string.chat_reply_action)) { viewModel.startReply(message) }
                    ChatActionRow(stringResource(R.string.details)) { viewModel.showMessageDetails(message) }
                    ChatActionRow(stringResource(R.string.chat_delete_local)) { viewModel.requestDeleteLocal(message) }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::dismissMessageActions) { Text(stringResource(R.string.close)) } },
        )
    }
    // The confirm button passes no message, so confirmDeleteLocal works from the message held in
    // state.
    state.pendingDeleteMessage?.let {
        AlertDialog(
            onDismissRequest = viewModel::cancelDeleteConfirm,
            title = { Text(stringResource(R.string.chat_delete_message_title)) },
            text = { Text(stringResource(R.string.chat_delete_message_local)) },
            confirmButton = { TextButton(onClick = viewModel::confirmDeleteLocal) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = viewModel::cancelDeleteConfirm) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Recipients and the member-name map come from state, not from the message, so the dialog can
    // name each recipient.
    state.messageDetailsTarget?.let { message ->
        GroupMessageDetailsDialog(
            message = message,
            recipients = state.messageDetailsRecipients,
            memberNames = state.memberNameMap,
            onDismiss = viewModel::dismissMessageDetails,
        )
    }
    // Videos play in this dialog instead of an external app; dismissing hands control back to the
    // view model.
    state.videoPlayer?.let { video -> VideoPlayerDialog(video, viewModel::dismissVideoPlayer) }
}

/** A bubble with the sender's name on others' messages; long press opens the actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupMessageBubble(message: GroupMessageEntity, highlighted: Boolean, viewModel: GroupChatViewModel) {
    val context = LocalContext.current
    // Ownership picks both the side of the row and the colour pair; highlighting overrides the
    // colours but not the side.
    val mine = message.isMine
    // A highlighted bubble's text takes the highlight's content colour, so it reads on it.
    val textColor = when {
        highlighted -> MaterialTheme.colorScheme.onTertiaryContainer
        mine -> BeldaLorColors.bubbleTextMine()
        else -> BeldaLorColors.bubbleTextOther()
    }
    val bubbleColor = when {
        highlighted -> MaterialTheme.colorScheme.tertiaryContainer
        mine -> BeldaLorColors.bubbleMine()
        else -> BeldaLorColors.bubbleOther()
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // The width cap is the shared text maximum plus 24 dp, the 12 dp horizontal padding on
        // each side. combinedClickable needs an onClick, which is empty here, so only a long press
        // acts.
        Column(
            Modifier
                .widthIn(max = MessageBubbleTextMaxWidth + 24.dp)
                .background(bubbleColor, RoundedCornerShape(14.dp))
                .combinedClickable(onClick = {}, onLongClick = { viewModel.showMessageActions(message) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!mine) Text(message.senderName, color = textColor, fontSize = 12.sp, maxLines = 1)
            // The quote is drawn in the bubble's own text colour at lower alpha on a faint tint of
            // it, so it stays readable on every bubble colour.
            message.replyPreview?.let { quote ->
                Text(
                    quote,
                    color = textColor.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(bottom = 4.dp).background(textColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp)).padding(6.dp),
                )
            }
            // Without a stored name, the last path segment is shown; for example,
            // /data/files/a.mp4 shows a.mp4.
            message.attachmentPath?.let { path ->
                val name = message.attachmentName ?: File(path).name
                val video = MessageType.isVideo(message.messageType)
                Row(
                    Modifier.padding(vertical = 2.dp).clickable {
                        // Videos open in the in-app player through state; any other file goes to
                        // openAttachment with the stored MIME type.
                        if (video) viewModel.showVideoPlayer(path, name) else openAttachment(context, path, message.mimeType)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (video) Icons.Filled.PlayArrow else Icons.AutoMirrored.Filled.InsertDriveFile,
                        contentDescription = stringResource(if (video) R.string.chat_video else R.string.chat_file),
                        tint = textColor,
                    )
                    Text(name, color = textColor, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp))
                }
            }
            // Text shows for plain messages, and on attachments only when it is non-blank and is
            // not just the file name again. For example, report.pdf with the text "report.pdf"
            // shows only the file row.
            if (message.attachmentPath == null || (message.text.isNotBlank() && message.text != message.attachmentName)) {
                SelectableMessageText(text = message.text, color = textColor)
            }
            // logicalTimestamp is read as epoch milliseconds and formatted in the locale's short
            // time style; own messages append " · " and the delivery status label.
            Text(
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.logicalTimestamp)) +
                    if (mine) " · " + DeliveryStatus.label(context, message.deliveryStatus) else "",
                color = textColor.copy(alpha = 0.75f),
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.End),
            )
        }
    }
}

/** A line above the input (pending file or reply) with a button that drops it. */
@Composable
private fun GroupComposerBar(text: String, dropLabel: String, onDrop: () -> Unit) {
    // The label takes all width left of the close button and is cut to one line, so long file
    // names or quotes never push the button off screen.
    Row(
        Modifier.fillMaxWidth().background(BeldaLorColors.replyBarBg()).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, color = BeldaLorColors.replyBarText(), modifier = Modifier.weight(1f))
        IconButton(onClick = onDrop) { Icon(Icons.Filled.Close, contentDescription = dropLabel) }
    }
}

/**
 * Adapts the view model's search state to SearchBar; the match count is the size of
 * searchMatchIds, and closing calls the same toggleSearch as the top-bar button.
 */
@Composable
private fun GroupSearchBar(state: GroupChatUiState, viewModel: GroupChatViewModel) {
    SearchBar(
        query = state.searchQuery,
        matchCount = state.searchMatchIds.size,
        matchIndex = state.searchMatchIndex,
        onQueryChange = viewModel::updateSearchQuery,
        onPrevious = viewModel::previousSearchMatch,
        onNext = viewModel::nextSearchMatch,
        onClose = viewModel::toggleSearch,
    )
}
