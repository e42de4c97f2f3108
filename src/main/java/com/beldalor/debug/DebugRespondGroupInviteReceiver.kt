/*
 * Lets a debug build answer a group invite for the device. It reads a group id and an accepted
 * flag from the broadcast, passes both to the application's scheduling method, and logs them.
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
 * adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugRespondGroupInviteReceiver \
 *   -a com.beldalor.DEBUG_GROUP_INVITE_RSP --es group_id "<uuid>" --ez accepted true
 */
class DebugRespondGroupInviteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val groupId = intent?.getStringExtra(EXTRA_GROUP_ID)?.trim().orEmpty()
        if (groupId.isEmpty()) {
            MeshLog.w("DEBUG_GROUP_INVITE_RSP: missing group_id")
            return
        }
        // The flag defaults to true, so leaving out --ez accepted accepts the invite and only an
        // explicit false declines it. A null intent never gets here, because its group id would be
        // empty.
        val accepted = intent?.getBooleanExtra(EXTRA_ACCEPTED, true) ?: true
        val app = context.applicationContext as? BeldaLorApp ?: return
        app.scheduleDebugRespondGroupInvite(groupId, accepted)
        MeshLog.i("DEBUG_GROUP_INVITE_RSP: group=$groupId accepted=$accepted")
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_GROUP_INVITE_RSP"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_ACCEPTED = "accepted"
    }
}
