/*
 * Builds a read-only dialog that lists the details of one group chat message. Lines appear only
 * when their data is present: sent and received times need positive timestamps, and the attachment
 * name and size need their fields. For the user's own messages it shows the overall delivery
 * status and one status line per recipient. For other members' messages it shows the sender name
 * instead. Every line goes through GroupDetailLine, and the non-composable helpers turn the type
 * string and the file's byte count into display text.
 */
package com.beldalor.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldalor.R
import com.beldalor.data.DeliveryStatus
import com.beldalor.data.db.GroupMessageEntity
import com.beldalor.data.db.GroupMessageRecipientEntity
import com.beldalor.util.MessageTimeFormat
import java.io.File

@Composable
fun GroupMessageDetailsDialog(
    message: GroupMessageEntity,
    recipients: List<GroupMessageRecipientEntity>,
    memberNames: Map<Long, String>,
    onDismiss: () -> Unit
) {
    // Read once here because messageTypeLabel and DeliveryStatus.label take a plain Context rather
    // than reading it inside a composable.
    val context = LocalContext.current
    // Reads the file length from disk on each recomposition; it stays null when there is no path
    // or the file no longer exists, so the size line is dropped.
    val attachmentSize = message.attachmentPath?.let { path ->
        val f = File(path)
        if (f.exists()) groupFormatFileSize(f.length()) else null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(androidx.compose.ui.res.stringResource(com.beldalor.R.string.close)) }
        },
        title = { Text(androidx.compose.ui.res.stringResource(com.beldalor.R.string.chat_message_details)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                GroupDetailLine(androidx.compose.ui.res.stringResource(com.beldalor.R.string.type_label), messageTypeLabel(context, message.messageType))
                // Timestamps of zero or less count as unset, so their lines are skipped rather
                // than shown as an epoch date.
                val sent = message.sentAtMs.takeIf { it > 0 }
                val recvd = message.receivedAtMs.takeIf { it > 0 }
                if (sent != null) GroupDetailLine(androidx.compose.ui.res.stringResource(com.beldalor.R.string.sent_label), MessageTimeFormat.formatFullDateTime(sent))
                if (recvd != null) GroupDetailLine(androidx.compose.ui.res.stringResource(com.beldalor.R.string.received_label), MessageTimeFormat.formatFullDateTime(recvd))
                // Delivery tracking is shown only for outgoing messages; the recipient heading is
                // also skipped when there are no recipient rows.
                if (message.isMine) {
                    GroupDetailLine(androidx.compose.ui.res.stringResource(com.beldalor.R.string.status_label), DeliveryStatus.label(context, message.deliveryStatus))
                    if (recipients.isNotEmpty()) {
                        Text(
                            androidx.compose.ui.res.stringResource(com.beldalor.R.string.group_delivery_recipients),
                            color = BeldaLorColors.textSecondary(),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                        // Recipients missing from memberNames are labelled by their id, for
                        // example contact 42 becomes "#42".
                        recipients.forEach { row ->
                            val who = memberNames[row.recipientContactId] ?: "#${row.recipientContactId}"
                            GroupDetailLine(who, DeliveryStatus.label(context, row.status))
                        }
                    }
                }
                message.attachmentName?.let { GroupDetailLine(androidx.compose.ui.res.stringResource(com.beldalor.R.string.file_label), it) }
                attachmentSize?.let { GroupDetailLine(androidx.compose.ui.res.stringResource(com.beldalor.R.string.size_label), it) }
                // The sender line only applies to incoming messages; for outgoing ones the sender
                // is the user.
                if (!message.isMine) {
                    message.senderName?.let { GroupDetailLine(androidx.compose.ui.res.stringResource(com.beldalor.R.string.group_sender_label), it) }
                }
                // Long ids are cut to 18 characters plus an ellipsis, so a 20-character id shows
                // its first 18; an id of 18 characters or fewer is shown whole.
                GroupDetailLine(
                    androidx.compose.ui.res.stringResource(com.beldalor.R.string.id_label),
                    message.clientMessageId.take(18) + if (message.clientMessageId.length > 18) "\u2026" else ""
                )
            }
        }
    )
}

@Composable
private fun GroupDetailLine(label: String, value: String) {
    // The label keeps its natural width, and the value takes the remaining width through
    // weight(1f), right-aligned, so long values wrap instead of pushing the label out.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = BeldaLorColors.textSecondary(), fontSize = 13.sp)
        Text(value, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(start = 12.dp), textAlign = TextAlign.End)
    }
}

/**
 * VOICE and AUDIO share one label, and any unrecognised type falls back to the generic message
 * label.
 */
private fun messageTypeLabel(context: Context, messageType: String): String {
    return when (messageType) {
        "VOICE" -> context.getString(R.string.chat_voice_message)
        "IMAGE" -> context.getString(R.string.chat_photo)
        "VIDEO" -> context.getString(R.string.chat_video)
        "FILE" -> context.getString(R.string.chat_file)
        "AUDIO" -> context.getString(R.string.chat_voice_message)
        else -> context.getString(R.string.chat_message)
    }
}

/**
 * Uses 1024-based units with one decimal place, so 1023 gives "1023 B", 1536 gives "1.5 KB" and
 * 3145728 gives "3.0 MB".
 */
private fun groupFormatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
    else -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
}
