/*
 * Shows a full-screen ringing prompt that only reports the user's choice through onAccept or
 * onReject; it holds no state of its own and starts or ends nothing itself. The outer column
 * spreads the caller block and the button row evenly over the height.
 */
package com.beldalor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.beldalor.R

/** Ringing screen of an incoming call: the caller, voice or video, and accept or decline. */
@Composable
fun IncomingCallScreen(
    contactName: String,
    avatarPath: String?,
    isVideoCall: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .padding(32.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar is drawn at 120 dp; avatarPath may be null, and the contact name is
            // passed to ContactAvatar as well.
            ContactAvatar(avatarPath = avatarPath, name = contactName, size = 120.dp)
            Text(text = contactName, style = MaterialTheme.typography.headlineSmall)
            // Only this label differs between voice and video calls; the buttons and callbacks are
            // identical for both.
            Text(
                text = stringResource(
                    if (isVideoCall) R.string.chat_incoming_video_call else R.string.chat_incoming_call,
                ),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Decline sits on the left in the app's error colour and accept on the right in its
        // success colour; both use the surface colour for their labels.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Button(
                onClick = onReject,
                colors = ButtonDefaults.buttonColors(containerColor = BeldaLorColors.error(), contentColor = MaterialTheme.colorScheme.surface),
            ) {
                Text(stringResource(R.string.chat_reject_call))
            }
            Button(
                onClick = onAccept,
                colors = ButtonDefaults.buttonColors(containerColor = BeldaLorColors.success(), contentColor = MaterialTheme.colorScheme.surface),
            ) {
                Text(stringResource(R.string.chat_accept_call))
            }
        }
    }
}
