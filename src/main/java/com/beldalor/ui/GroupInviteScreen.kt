/*
 * Renders a screen that asks the user to accept or decline a group invitation, driven by the
 * GroupInviteUiState that GroupInviteViewModel exposes as observable state. The composable
 * collects that state, shows the group name and the inviter, and routes button taps to the view
 * model's accept and decline methods along with the navigation callbacks the caller supplies. Both
 * buttons stay disabled while a response is in progress or before a group is present, so a
 * repeated tap during a pending response does nothing.
 */
package com.beldalor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldalor.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInviteScreen(
    onBack: () -> Unit,
    onAccepted: () -> Unit,
    onDeclined: () -> Unit,
    viewModel: GroupInviteViewModel = viewModel(),
) {
    // collectAsState recomposes this screen whenever the view model emits a new state, and
    // delegating with by reads the current value.
    val state by viewModel.state.collectAsState()
    val group = state.group

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_invite_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Falls back to an empty title while group is still null, for example before the
            // invite has loaded.
            Text(
                text = group?.name ?: "",
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // inviterName fills the format argument of the message string and is empty by default
            // until the state supplies a name.
            Text(
                text = stringResource(R.string.group_invite_message, state.inviterName),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))
            // The callback is handed to the view model instead of being invoked here, so the view
            // model decides when to run it.
            Button(
                onClick = { viewModel.accept(onAccepted) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isResponding && group != null,
            ) {
                Text(stringResource(R.string.group_invite_accept))
            }
            Spacer(Modifier.height(12.dp))
            // Uses the same enabled rule as the accept button, so both responses are blocked
            // together.
            OutlinedButton(
                onClick = { viewModel.decline(onDeclined) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isResponding && group != null,
            ) {
                Text(stringResource(R.string.group_invite_decline))
            }
        }
    }
}
