/*
 * Lets a debug build ask the application to schedule a resend of one group's invites, chosen by a
 * group id extra. A blank or missing id is logged as a warning and nothing is scheduled.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

/**
 * Debug-only (release: no-op).
 *
 * ADB:
 * adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugResendGroupInvitesReceiver \
 *   -a com.beldalor.DEBUG_RESEND_GROUP_INVITES --es group_id "<uuid>"
 */
class DebugResendGroupInvitesReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val groupId = intent?.getStringExtra(EXTRA_GROUP_ID)?.trim().orEmpty()
        if (groupId.isEmpty()) {
            MeshLog.w("DEBUG_RESEND_GROUP_INVITES: missing group_id")
            return
        }
        val app = context.applicationContext as? BeldaLorApp ?: return
        app.scheduleDebugResendGroupInvites(groupId)
        // This runs after the call, so the info line appears only if
        // scheduleDebugResendGroupInvites returns without throwing.
        MeshLog.i("DEBUG_RESEND_GROUP_INVITES: group=$groupId")
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_RESEND_GROUP_INVITES"
        const val EXTRA_GROUP_ID = "group_id"
    }
}
