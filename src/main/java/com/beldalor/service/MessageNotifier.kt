package com.beldalor.service

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.beldalor.MainActivity
import com.beldalor.R

/**
 * Message and group-invite notifications on the beldalor_messages channel, one per contact or
 * group. A tap opens MainActivity with the contact or group id it navigates to.
 */
class MessageNotifier(private val context: Context) {
    companion object {
        private const val CHANNEL_ID = "beldalor_messages"
        private const val TAG_CONTACT = "contact"
        private const val TAG_GROUP_INVITE = "group_invite"
    }

    private val manager = context.getSystemService(NotificationManager::class.java)

    /** Shows [text] from [name]; a newer message replaces the contact's previous notification. */
    fun notifyNewMessage(contactId: Long, name: String, text: String) {
        val open = openAppIntent(contactId.toInt()) { putExtra(MainActivity.EXTRA_CONTACT_ID, contactId) }
        post(TAG_CONTACT, contactId.toInt(), name, text, open)
    }

    fun notifyGroupInvite(groupId: String, groupName: String, creatorName: String) {
        val open = openAppIntent(groupId.hashCode()) { putExtra(MainActivity.EXTRA_GROUP_ID, groupId) }
        post(
            TAG_GROUP_INVITE,
            groupId.hashCode(),
            context.getString(R.string.group_invite_notification_title),
            context.getString(R.string.group_invite_notification_body, creatorName, groupName),
            open,
        )
    }

    fun clearForContact(contactId: Long) {
        manager?.cancel(TAG_CONTACT, contactId.toInt())
    }

    private fun post(tag: String, id: Int, title: String, text: String, open: PendingIntent) {
        // From API 33 posting needs the runtime permission; without it the notification is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager?.notify(tag, id, notification)
    }

    private fun openAppIntent(requestCode: Int, extras: Intent.() -> Unit): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )
        intent.extras()
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
