/*
 * Shows a contact's data in a dialog as a QR image, as copyable text, and with notes on which
 * endpoints the data carries. The payload is turned into one URI string, and that string feeds the
 * QR image, the visible text and both copy buttons, so they always show the same value. Copying
 * goes through a private helper that sets the system clipboard and confirms with a toast. The
 * dialog keeps no visibility state of its own: the close button and any dismiss request both just
 * call onDismiss, and the caller must then stop composing it.
 */
package com.beldalor.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.beldalor.R
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.util.QrCodeGenerator

/**
 * Puts the text on the primary clip under the given label, then shows the localized "copied"
 * toast.
 */
private fun copyToClipboard(context: Context, label: String, text: String) {
    // If no clipboard service is available, returns at once, so neither a clip nor a toast
    // appears.
    val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(
        ClipData.newPlainText(label, text)
    )
    // Runs only after setPrimaryClip has returned, so the toast never comes before the clip is
    // set.
    Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
}

/**
 * Dialog zum Anzeigen eines Kontakt-QR-Codes.
 *
 * Unter dem Code steht immer der Kopiertext.
 */
@Composable
fun QrDisplayDialog(
    payload: ContactQrPayload,
    onDismiss: () -> Unit,
) {
    // Read here during composition, because the click lambdas below run outside composition, where
    // LocalContext can't be read.
    val context = LocalContext.current
    // Keyed on payload, so the URI is rebuilt only when a payload that isn't equal to the previous
    // one arrives, not on every recomposition.
    val uriString = remember(payload) { payload.toUriString() }
    // Keyed on the URI string rather than the payload, so QR generation reruns only when the
    // encoded text actually changes.
    val bitmap = remember(uriString) { QrCodeGenerator.generate(uriString) }

    // The confirm slot holds the copy action and the dismiss slot holds close, and both are wired
    // into the same dialog body.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                copyToClipboard(context, context.getString(R.string.clipboard_contact), uriString)
            }) {
                // Has no content description, because the Text label beside it already names the
                // action.
                Icon(Icons.Default.ContentCopy, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.copy))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.close))
            }
        },
        title = {
            Text(stringResource(R.string.qr_display_title))
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    payload.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Fixed at a 220 dp square whatever the bitmap's pixel size, and the image scales
                // the bitmap to fit that box.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.qr_code),
                    modifier = Modifier.size(220.dp),
                )
                Text(
                    stringResource(R.string.qr_fingerprint, payload.fingerprint),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    color = Color(0xFF2E7D32),
                    textAlign = TextAlign.Center,
                )

                // Covers four endpoint cases. With LAN and onion, both addresses are shown. With
                // onion only, the Tor-only note and the onion address are shown. With LAN only,
                // the LAN address and the missing-Tor note are shown. With neither, only the
                // missing-Tor note is shown.
                if (payload.lanEndpoint != null) {
                    Text(
                        stringResource(
                            R.string.contacts_lan_endpoint,
                            payload.lanEndpoint,
                        ),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (payload.onionEndpoint != null) {
                    Text(
                        stringResource(R.string.contacts_lan_tor_only),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (payload.onionEndpoint != null) {
                    Text(
                        stringResource(R.string.contacts_tor_endpoint, payload.onionEndpoint),
                        fontSize = 12.sp,
                        color = Color(0xFF6A1B9A),
                    )
                } else {
                    Text(
                        stringResource(R.string.qr_tor_missing),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }

                Text(
                    stringResource(R.string.qr_text_code),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // horizontalScroll gives the text unbounded width, so the long URI stays on
                    // one line that scrolls sideways, while weight(1f) keeps space free for the
                    // copy button.
                    Text(
                        text = uriString,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .weight(1f)
                            .horizontalScroll(rememberScrollState()),
                    )
                    // Copies the same string under the same label as the confirm button, so both
                    // paths put identical clips on the clipboard.
                    IconButton(onClick = {
                        copyToClipboard(context, context.getString(R.string.clipboard_contact), uriString)
                    }) {
                        // This button has only an icon, so it carries its own content description
                        // for accessibility.
                        Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.copy))
                    }
                }

                // Comes last in the vertically scrolling column, so on short screens it may only
                // be seen after scrolling past the URI row.
                Text(
                    stringResource(R.string.qr_share_hint),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        },
    )
}
