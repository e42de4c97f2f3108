/*
 * Debug-only receiver that reads a file path and a contact id from a broadcast and asks the
 * application object to schedule sending that file to the contact. After goAsync, each return path
 * calls finish on the pending result, whether the input is rejected or the send is scheduled.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

class DebugSendReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!BuildConfig.DEBUG) return

        val pending = goAsync()
        val app = context.applicationContext as? BeldaLorApp
        if (app == null) {
            pending.finish()
            return
        }

        val path = intent.getStringExtra(EXTRA_FILE_PATH)
        // The -1 default marks an absent extra, so any id of zero or below counts as missing.
        val contactId = intent.getLongExtra(EXTRA_CONTACT_ID, -1L)
        if (path == null || contactId <= 0L) {
            MeshLog.w("DEBUG_SEND: broadcast missing path or contact id")
            pending.finish()
            return
        }

        MeshLog.i("DEBUG_SEND: broadcast contact=$contactId path=$path")
        app.scheduleDebugFileSend(contactId, path)
        pending.finish()
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_SEND_FILE"
        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_CONTACT_ID = "contact_id"
    }
}
