/*
 * Debug-only broadcast receiver that takes a group id and message text from intent extras and
 * hands them to the application object to schedule a group text send. Both values are trimmed
 * first, and if either is absent or blank the receiver logs a warning and schedules nothing.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

/** ADB: `am broadcast -a com.beldalor.DEBUG_SEND_GROUP_TEXT -n … --es group_id <cid> --es text "msg"` */
class DebugSendGroupTextReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Release builds ignore the broadcast entirely.
        if (!BuildConfig.DEBUG) return
        // A null intent or missing extra becomes an empty string, and text of only spaces also
        // trims to empty.
        val groupId = intent?.getStringExtra(EXTRA_GROUP_ID)?.trim().orEmpty()
        val text = intent?.getStringExtra(EXTRA_TEXT)?.trim().orEmpty()
        if (groupId.isEmpty() || text.isEmpty()) {
            MeshLog.w("DEBUG_SEND_GROUP_TEXT: missing group_id or text")
            return
        }
        // Returns without logging when the application is not BeldaLorApp.
        val app = context.applicationContext as? BeldaLorApp ?: return
        MeshLog.i("DEBUG_SEND_GROUP_TEXT: group=$groupId text=$text")
        app.scheduleDebugSendGroupText(groupId, text)
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_SEND_GROUP_TEXT"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_TEXT = "text"
    }
}
