package com.beldalor.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.beldalor.BeldaLorApp
import com.beldalor.IncomingCallActivity
import com.beldalor.R

/**
 * The incoming-call notification on the beldalor_calls channel: full-screen intent to
 * IncomingCallActivity, accept (the activity accepts as it opens) and reject actions. Repeated
 * showIncoming calls update the one notification.
 */
class CallNotifier(private val context: Context) {
    companion object {
        private const val CHANNEL_ID = "beldalor_calls"
        private const val NOTIFICATION_ID = 2001
        private const val REQUEST_SHOW = 0
        private const val REQUEST_ACCEPT = 1
        private const val REQUEST_REJECT = 2
    }

    /** The reject action: declines the ringing call. */
    class RejectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            (context.applicationContext as BeldaLorApp).voiceCallManager.rejectIncoming()
        }
    }

    private val manager = context.getSystemService(NotificationManager::class.java)

    fun showIncoming(contactId: Long, contactName: String, includeVideo: Boolean) {
        val show = callScreen(REQUEST_SHOW, contactId, autoAccept = false)
        val accept = callScreen(REQUEST_ACCEPT, contactId, autoAccept = true)
        val reject = PendingIntent.getBroadcast(
            context,
            REQUEST_REJECT,
            Intent(context, RejectReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val subtitle = if (includeVideo) {
            R.string.incoming_call_notification_subtitle_video
        } else {
            R.string.incoming_call_notification_subtitle
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.incoming_call_notification_title))
            .setContentText("$contactName · ${context.getString(subtitle)}")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(show)
            .setFullScreenIntent(show, true)
            .addAction(0, context.getString(R.string.incoming_call_action_reject), reject)
            .addAction(0, context.getString(R.string.incoming_call_action_accept), accept)
            .build()
        manager?.notify(NOTIFICATION_ID, notification)
    }

    fun dismiss() {
        manager?.cancel(NOTIFICATION_ID)
    }

    private fun callScreen(requestCode: Int, contactId: Long, autoAccept: Boolean): PendingIntent {
        val intent = Intent(context, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(IncomingCallActivity.EXTRA_CONTACT_ID, contactId)
            putExtra(IncomingCallActivity.EXTRA_AUTO_ACCEPT, autoAccept)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
