/*
 * Renders an edit form for a single contact and routes every user action back into
 * ContactEditViewModel. State flows one way: the view model's state flow is collected into
 * uiState, each field shows a value from uiState, and each edit calls back into the view model,
 * which emits the next state. Avatar choice goes through the system content picker, save and
 * delete receive the navigation callbacks to run when they finish, and a confirmation dialog
 * guards deletion. ContactAvatar draws the chosen image from a local file path and falls back to a
 * letter badge when the file is absent.
 */
package com.beldalor.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.beldalor.R
import java.io.File
import kotlinx.coroutines.launch

/**
 * Edit form for one contact. Text fields write through the view model setters, and the screen
 * renders whatever state the view model emits. onBack runs after a save, onChanged after a delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactEditScreen(
    onBack: () -> Unit,
    onChanged: () -> Unit,
    viewModel: ContactEditViewModel = viewModel(),
) {
    // collectAsState recomposes the screen on every emission, so uiState is the only source for
    // field values, flags and the error text shown below.
    val uiState by viewModel.state.collectAsState()
    val scrollState = rememberScrollState()
    // Both key-related fields register with this one requester, and the column above uses
    // imePadding before verticalScroll, so the scrollable viewport shrinks while the keyboard is
    // open and a focused field can be scrolled into the visible part.
    val keyFieldRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // GetContent returns null when the user backs out of the picker, so setAvatar is only called
    // with a chosen uri.
    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> uri?.let { viewModel.setAvatar(it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.contact_edit_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow calls onBack directly without going through save, so
                        // unsaved edits are not written from here.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(8.dp))

            ContactAvatar(
                avatarPath = uiState.contact?.avatarPath,
                name = uiState.name,
                onClick = { avatarPicker.launch("image/*") },
            )
            Text(
                text = stringResource(R.string.contact_edit_avatar_hint),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The remove option is driven by the stored contact's avatarPath, so it appears only
            // when that path is non-null in the current state.
            if (uiState.contact?.avatarPath != null) {
                TextButton(onClick = ContactEditClearAvatar(viewModel)) {
                    Text(stringResource(R.string.contact_edit_remove_avatar))
                }
            }

            OutlinedTextField(
                value = uiState.name,
                onValueChange = ContactEditUpdateName(viewModel),
                label = { Text(stringResource(R.string.name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // ── Connection (editable) ─────────────────────────────────
            Text(
                text = stringResource(R.string.contact_edit_connection),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = stringResource(R.string.contact_edit_connection_hint),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = uiState.ipAddress,
                onValueChange = ContactEditUpdateIp(viewModel),
                label = { Text(stringResource(R.string.contact_edit_lan_ip)) },
                placeholder = { Text(stringResource(R.string.contact_edit_lan_ip_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = uiState.onionAddress,
                onValueChange = ContactEditUpdateOnionAddress(viewModel),
                label = { Text(stringResource(R.string.contact_edit_tor_onion)) },
                placeholder = { Text(stringResource(R.string.contact_edit_tor_onion_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The port is held and edited as text in uiState; the field itself sets no keyboard
            // type or input filter.
            OutlinedTextField(
                value = uiState.port,
                onValueChange = ContactEditUpdatePort(viewModel),
                label = { Text(stringResource(R.string.contact_edit_port)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // ── Identity binding (optional) ──────────────────────────────
            Text(
                text = stringResource(R.string.contact_edit_identity_optional),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = stringResource(R.string.contact_edit_identity_hint),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // This field allows up to four lines, so a long key wraps instead of scrolling
            // sideways in a single line.
            OutlinedTextField(
                value = uiState.publicKey,
                onValueChange = ContactEditUpdatePublicKey(viewModel),
                label = { Text(stringResource(R.string.contact_edit_public_key)) },
                placeholder = { Text(stringResource(R.string.contact_edit_public_key_placeholder)) },
                singleLine = false,
                maxLines = 4,
                modifier = Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(keyFieldRequester)
                    .onFocusEvent { state ->
                        if (state.isFocused) {
                            // onFocusEvent fires on each focus change, and the bring-into-view
                            // call runs only when the field becomes focused, launched in the
                            // composition's coroutine scope, which is cancelled if the screen
                            // leaves composition.
                            scope.launch { ContactEditBringPublicKeyIntoView(keyFieldRequester)() }
                        }
                    },
            )

            OutlinedTextField(
                value = uiState.verifyFingerprint,
                onValueChange = ContactEditUpdateVerifyFingerprint(viewModel),
                label = { Text(stringResource(R.string.contact_edit_verify_fingerprint)) },
                placeholder = { Text(stringResource(R.string.contact_edit_fingerprint_placeholder)) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(keyFieldRequester)
                    .onFocusEvent { state ->
                        if (state.isFocused) {
                            // Same pattern as the public key field: gaining focus launches a
                            // bring-into-view request using the shared requester.
                            scope.launch { ContactEditBringVerifyFingerprintIntoView(keyFieldRequester)() }
                        }
                    },
            )

            // Three outcomes: true shows the match text in green, false shows the mismatch text in
            // the theme error color, and null shows the key's own fingerprint when one is known,
            // or nothing otherwise.
            when (uiState.fingerprintMatches) {
                true -> Text(
                    text = stringResource(R.string.contact_edit_fingerprint_match),
                    fontSize = 12.sp,
                    color = androidx.compose.ui.graphics.Color(0xFF2E7D32),
                )
                false -> Text(
                    text = stringResource(R.string.contact_edit_fingerprint_mismatch),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.error,
                )
                // The non-null assertion relies on the keyFingerprint null check in the same
                // expression; the value is formatted into the string resource in a monospace font.
                null -> if (uiState.keyFingerprint != null) Text(
                    text = stringResource(
                        R.string.contact_edit_key_fingerprint,
                        uiState.keyFingerprint!!,
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The verified line depends only on the stored contact's verified flag, so it can
            // appear alongside any of the fingerprint outcomes above.
            if (uiState.contact?.verified == true) {
                Text(
                    text = stringResource(R.string.contact_edit_verified),
                    fontSize = 12.sp,
                    color = androidx.compose.ui.graphics.Color(0xFF2E7D32),
                )
            }

            // Any error from the view model appears above the Save button and disappears once the
            // state clears it.
            uiState.error?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            // Disabling the button while isSaving is true stops a second save from being started
            // before the first reports back.
            Button(
                onClick = { viewModel.save(onBack) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isSaving,
            ) {
                // The label switches to the saving text for as long as isSaving is true.
                Text(
                    text = if (uiState.isSaving) stringResource(R.string.contact_edit_saving)
                    else stringResource(R.string.save),
                )
            }

            // Delete does not act immediately; it only sets the state that shows the confirmation
            // dialog below.
            OutlinedButton(
                onClick = ContactEditShowDeleteDialog(viewModel),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.contact_edit_delete))
            }

            // The trailing spacer leaves room under the delete button so it can be scrolled clear
            // of the bottom edge.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    // The dialog is hidden before delete starts. The order is hide first, then delete, and
    // onChanged is handed to the view model.
    if (uiState.showDeleteDialog) {
        // Tapping outside the dialog or pressing back goes through onDismissRequest and hides it
        // in the same way as Cancel, without deleting.
        AlertDialog(
            onDismissRequest = ContactEditHideDeleteDialog(viewModel),
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.hideDeleteDialog()
                        viewModel.delete(onChanged)
                    },
                ) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = ContactEditHideDeleteDialog(viewModel)) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.contact_edit_delete_title)) },
            text = { Text(stringResource(R.string.contact_edit_delete_message)) },
        )
    }
}

/**
 * Draws a circular avatar of the given size: it loads the file at avatarPath with Coil when that
 * file exists on disk, otherwise it shows the uppercased first character of name on a grey disc.
 * Passing onClick makes the whole circle tappable; leaving it null keeps the avatar display-only.
 */
@Composable
fun ContactAvatar(
    avatarPath: String?,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
    onClick: (() -> Unit)? = null,
) {
    // With no onClick, the plain Modifier adds nothing, so the avatar gets no click handling and
    // no ripple.
    val clickMod = if (onClick != null) {
        Modifier.clickable(onClick = onClick)
    } else {
        Modifier
    }
    // clickMod is chained after clip and background, so its ripple is drawn inside the circle
    // rather than the square bounds.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFFBDBDBD))
            .then(clickMod),
        contentAlignment = Alignment.Center,
    ) {
        // The existence check runs on every recomposition; a path whose file has been deleted
        // falls back to the letter badge instead of handing a missing file to the image loader.
        if (avatarPath != null && File(avatarPath).exists()) {
            AsyncImage(
                model = File(avatarPath),
                contentDescription = stringResource(R.string.contact_avatar),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Fallback: first letter of the name, or "?" when empty
            val initial = name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            // The letter size follows the avatar size: the default 96.dp is at least 80.dp and
            // gets 28.sp, while a 48.dp avatar gets 18.sp. For example, the name "maria" shows M,
            // and an empty name shows ?.
            Text(
                text = initial,
                fontSize = if (size >= 80.dp) 28.sp else 18.sp,
                fontWeight = FontWeight.Bold,
                color = androidx.compose.ui.graphics.Color.White,
            )
        }
    }
}
