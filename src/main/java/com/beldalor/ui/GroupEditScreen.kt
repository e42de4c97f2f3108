/*
 * Renders the group editing screen in Compose from one state flow of GroupEditViewModel and sends
 * every user action back to that view model. The screen is a single scrolling list with these
 * sections: name editing, auto-delete and mute settings, current members, contacts that can be
 * added (creator only), and a delete or leave button. The screen holds no local state. Each dialog
 * is drawn only while its flag in the state is true, and the view model's show and dismiss methods
 * flip those flags. Confirming delete or leave hands onChanged to the view model instead of
 * calling it here.
 */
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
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

/**
 * onBack is tied only to the top bar arrow. The default viewModel() gives the view model scoped to
 * the nearest ViewModelStoreOwner, so it outlives recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupEditScreen(
    onBack: () -> Unit,
    onChanged: () -> Unit,
    viewModel: GroupEditViewModel = viewModel()
) {
    // collectAsState makes each new state emission trigger a recomposition, so every derived value
    // below is recomputed from the latest state.
    val state by viewModel.state.collectAsState()
    // These ids filter the add-member list so a contact already in the group is not offered again.
    // For example, with members 3 and 7 and contacts 3, 5 and 7, only contact 5 appears under add
    // members.
    val memberIds = state.members.map { it.contact.id }.toSet()
    val context = LocalContext.current
    // group is nullable. The settings rows and dialogs therefore fall back to 0L, to not muted, or
    // to the notifications-on text when it is null.
    val group = state.group

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_edit_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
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
                // The field shows nameDraft, and each keystroke goes through updateName. Nothing
                // is saved until the Save button calls saveName.
                OutlinedTextField(
                    value = state.nameDraft,
                    onValueChange = { viewModel.updateName(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.group_name_label)) },
                    singleLine = true
                )

                TextButton(onClick = { viewModel.saveName() }) { Text(stringResource(R.string.save)) }

                // The error text takes space only while errorMessage is non-null.
                state.errorMessage?.let {
                    Text(text = it, color = BeldaLorColors.error())
                }
            }

            item { Text(stringResource(R.string.group_settings_title)) }

            // Tapping the row only calls showAutoDeleteSettings. The dialog itself is drawn
            // further down, once state.showAutoDeleteDialog becomes true.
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
                        // When group is null, labelFor gets 0L, which is the same fallback the
                        // dialog receives as its current value.
                        Text(
                            text = MessageAutoDelete.labelFor(
                                context,
                                group?.autoDeleteSeconds ?: 0L
                            ),
                            color = BeldaLorColors.textSecondary()
                        )
                    }
                }
            }

            item {
                // The null check comes first, so with no group the bell icon shows as not muted
                // and isMuted is never called. The first argument to isMuted is fixed at false
                // here.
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
                        // When group is null, the label uses the plain notifications-on string
                        // instead of asking NotificationMute, which matches the unmuted icon
                        // chosen above.
                        Text(
                            text = group?.let {
                                NotificationMute.labelFor(context, it.notificationsMutedUntil)
                            } ?: stringResource(R.string.chat_notifications_on),
                            color = BeldaLorColors.textSecondary()
                        )
                    }
                }
            }

            item { Text(stringResource(R.string.group_members_title)) }

            // Rows are keyed by contact id so each row keeps its identity when members are added
            // or removed. LazyColumn requires keys to be unique, so a contact id that appears
            // twice in members would fail here.
            items(state.members, key = { it.contact.id }) { member ->
                MemberRow(member, viewModel, state)
            }

            // Both the heading and the candidate contacts appear only for the creator. Everyone
            // else sees the member list with no way to add.
            if (state.isCreator) {
                item { Text(stringResource(R.string.group_add_members)) }

                items(
                    state.allContacts.filter { it.id !in memberIds },
                    key = { it.id }
                ) { contact ->
                    ContactRow(contact, viewModel)
                }
            }

            // Exactly one button is shown. The creator gets delete and every other member gets
            // leave, and each only opens its confirmation dialog.
            item {
                if (state.isCreator) {
                    OutlinedButton(
                        onClick = { viewModel.showDeleteDialog() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.group_delete)) }
                } else {
                    OutlinedButton(
                        onClick = { viewModel.showLeaveDialog() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.group_leave)) }
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold so they draw over the whole screen. Tapping outside and
    // pressing Cancel both call dismissDeleteDialog.
    if (state.showDeleteDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissDeleteDialog,
            confirmButton = {
                TextButton(onClick = { viewModel.deleteGroup(onChanged) }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissDeleteDialog() }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.group_delete)) },
            text = { Text(stringResource(R.string.group_delete_confirm)) }
        )
    }

    // Confirm passes onChanged to leaveGroup, as with delete. Dismissing clears only the leave
    // flag.
    if (state.showLeaveDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissLeaveDialog,
            confirmButton = {
                TextButton(onClick = { viewModel.leaveGroup(onChanged) }) { Text(stringResource(R.string.group_leave)) }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissLeaveDialog() }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.group_leave)) },
            text = { Text(stringResource(R.string.group_leave_confirm)) }
        )
    }

    // The dialog gets the group's current setting, or 0L without a group. A chosen value goes
    // straight to setAutoDeleteSeconds, and closing the dialog goes to dismissAutoDeleteDialog.
    if (state.showAutoDeleteDialog) {
        AutoDeleteSettingsDialog(
            currentSeconds = group?.autoDeleteSeconds ?: 0L,
            onSelect = { seconds ->
                viewModel.setAutoDeleteSeconds(seconds)
            },
            onDismiss = viewModel::dismissAutoDeleteDialog
        )
    }

    // Works the same way as the auto-delete dialog. The current mute-until value falls back to 0L,
    // and the chosen value is passed unchanged to setNotificationsMutedUntil.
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

/**
 * Shows one member with the status text from viewModel.statusLabel. The whole state is passed in
 * only so that isCreator can be read.
 */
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
        // weight(1f) gives the name column all the leftover width, which keeps the Remove button
        // at the right edge even with long names.
        Column(modifier = Modifier.weight(1f)) {
            Text(member.contact.name)
            Text(viewModel.statusLabel(member.status), color = BeldaLorColors.textSecondary())
        }

        // Remove is offered only to the creator. The creator's own device lists no row for itself,
        // and other members see the creator's row without it.
        if (state.isCreator) {
            TextButton(onClick = { viewModel.removeMember(member.contact.id) }) { Text(stringResource(R.string.remove)) }
        }
    }
}

/**
 * Shows one contact who is not yet a member, with an Add button that calls addMember with the
 * contact's id.
 */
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
        // A contact whose publicKey is null is shown through the no_key format string with the
        // name as its argument, instead of the bare name.
        Text(
            text = if (contact.publicKey != null) {
                contact.name
            } else {
                stringResource(R.string.no_key, contact.name)
            },
            modifier = Modifier.weight(1f)
        )

        // Add is offered whether or not the contact has a public key. The only difference for
        // keyless contacts is the label above.
        TextButton(onClick = { viewModel.addMember(contact.id) }) { Text(stringResource(R.string.add)) }
    }
}
