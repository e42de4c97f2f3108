/*
 * Debug-only receiver that reads a contact id and a video flag from a broadcast and asks the
 * application object to schedule starting a call with that contact.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

class DebugStartCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val app = context.applicationContext as BeldaLorApp
        val contactId = intent?.getLongExtra(EXTRA_CONTACT_ID, -1L) ?: -1L
        // Ids of zero or below, including the -1 fallback, are rejected before scheduling.
        if (contactId <= 0L) {
            MeshLog.w("DEBUG_START_CALL: missing contact_id")
            return
        }
        // Without a with_video extra or an intent, the call is scheduled with withVideo set to
        // false.
        val withVideo = intent?.getBooleanExtra(EXTRA_WITH_VIDEO, false) ?: false
        MeshLog.i("DEBUG_START_CALL: contact=$contactId video=$withVideo")
        app.scheduleDebugStartCall(contactId, withVideo)
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_START_CALL"
        const val EXTRA_CONTACT_ID = "contact_id"
        const val EXTRA_WITH_VIDEO = "with_video"
    }
}
