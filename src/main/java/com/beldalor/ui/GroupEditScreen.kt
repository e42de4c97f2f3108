package com.beldalor.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldalor.R
import com.beldalor.data.db.ContactEntity
import com.beldalor.messaging.MessageAutoDelete
import com.beldalor.messaging.NotificationMute

@Composable
fun GroupEditScreen(
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    viewModel: GroupEditViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()
    // Member IDs go into a set so the addable-contacts filter below can exclude current members
    // with one lookup per contact.
    val memberIds = state.members.map { it.contact.id }.toSet()
    val context = LocalContext.current
    val group = state.group

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) { }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                OutlinedTextField(
                    value = state.nameDraft,
                    onValueChange = { viewModel.updateNameDraft(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { },
                    singleLine = true
                )

                TextButton(onClick = { viewModel.saveName() }) { }

                // The error text appears under the name field only while the state holds a
                // message.
                state.errorMessage?.let {
                    Text(text = it, color = BeldaLorColors.error)
                }
            }

            item { }

            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = {
                            viewModel.showAutoDeleteSettings()
                        })
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Timer,
                        contentDescription = null
                    )
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text(stringResource(R.string.chat_auto_delete_title))
                        Text(
                            text = MessageAutoDelete.labelFor(
                                context,
                                group?.autoDeleteSeconds ?: 0L
                            ),
                            color = BeldaLorColors.textSecondary
                        )
                    }
                }
            }

            item {
                // With no group loaded, this stays false and the unmuted icon is shown.
                val muted = group != null && NotificationMute.isMuted(false, group.notificationsMutedUntil)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = {
                            viewModel.showMuteSettings()
                        })
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (muted) {
                            Icons.Default.NotificationsOff
                        } else {
                            Icons.Default.Notifications
                        },
                        contentDescription = null
                    )
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text(stringResource(R.string.notifications_mute_title))
                        Text(
                            text = group?.let {
                                NotificationMute.labelFor(context, it.notificationsMutedUntil)
                            } ?: stringResource(R.string.chat_notifications_on),
                            color = BeldaLorColors.textSecondary
                        )
                    }
                }
            }

            item { }

            // Rows are keyed by contact ID so the list keeps each row's state when members are
            // added or removed. LazyColumn throws if two items share a key, so members must have
            // distinct contact IDs.
            items(state.members, key = { it.contact.id }) { member ->
                MemberRow(member, viewModel, state)
            }

            // Only the creator sees the list of contacts that can be added.
            if (state.isCreator()) {
                item { }

                // The same contact ID keys are reused here. The filter against memberIds keeps any
                // contact from appearing both as a member and as an addable contact.
                items(
                    state.allContacts.filter { it.id !in memberIds },
                    key = { it.id }
                ) { contact ->
                    ContactRow(contact, viewModel)
                }
            }

            item {
                // The creator can only delete the group and other members can only leave it. Each
                // button opens its own confirmation dialog.
                if (state.isCreator()) {
                    OutlinedButton(
                        onClick = { viewModel.requestDeleteGroup() },
                        modifier = Modifier.fillMaxWidth()
                    ) { }
                } else {
                    OutlinedButton(
                        onClick = { viewModel.requestLeaveGroup() },
                        modifier = Modifier.fillMaxWidth()
                    ) { }
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold and are driven only by state flags. A dialog closes
    // when the view model clears its flag.
    if (state.showDeleteDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissDeleteDialog,
            confirmButton = {
                TextButton(onClick = { viewModel.deleteGroup(onDeleted) }) { }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissDeleteDialog() }) { }
            },
            title = { },
            text = { }
        )
    }

    if (state.showLeaveDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissLeaveDialog,
            confirmButton = {
                TextButton(onClick = { viewModel.leaveGroup(onDeleted) }) { }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissLeaveDialog() }) { }
            },
            title = { },
            text = { }
        )
    }

    if (state.showAutoDeleteDialog) {
        AutoDeleteSettingsDialog(
            currentSeconds = group?.autoDeleteSeconds ?: 0L,
            onSelect = { seconds ->
                viewModel.setAutoDeleteSeconds(seconds)
            },
            onDismiss = viewModel::dismissAutoDeleteDialog
        )
    }

    if (state.showMuteDialog) {
        NotificationMuteDialog(
            currentMuteUntil = group?.notificationsMutedUntil ?: 0L,
            onSelect = { mutedUntil ->
                viewModel.setNotificationsMutedUntil(mutedUntil)
            },
            onDismiss = viewModel::dismissMuteDialog
        )
    }
}

@Composable
private fun MemberRow(
    member: GroupMemberUi,
    viewModel: GroupEditViewModel,
    state: GroupEditUiState
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(member.contact.displayName)
            Text(
                if (member.role == GROUP_ROLE_CREATOR) {
                    stringResource(R.string.role_creator)
                } else {
                    stringResource(R.string.role_member)
                },
                color = BeldaLorColors.textSecondary
            )
        }

        // Remove is offered only when the state allows member edits. It is never offered on the
        // current user's row or on a creator's row, so those can't be removed from this screen.
        if (
            state.canEditMembers() &&
            member.contact.id != state.myUserId &&
            member.role != GROUP_ROLE_CREATOR
        ) {
            TextButton(onClick = { viewModel.removeMember(member) }) { }
        }
    }
}

@Composable
private fun ContactRow(
    contact: ContactEntity,
    viewModel: GroupEditViewModel
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Contacts without an identity still show an Add button, but their name is wrapped in the
        // contact_no_key string.
        Text(
            text = if (contact.hasIdentity) {
                contact.displayName
            } else {
                stringResource(R.string.contact_no_key, contact.displayName)
            },
            modifier = Modifier.weight(1f)
        )

        TextButton(onClick = { viewModel.addMember(contact) }) { }
    }
}
