/*
 * Lets a debug build trigger a group member sync broadcast for one group from outside the app. It
 * reads a group id extra, rejects a blank one with a warning, passes it to the application's
 * scheduling method, and then logs it.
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
 * adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugBroadcastGroupMemberSyncReceiver \
 *   -a com.beldalor.DEBUG_BROADCAST_GROUP_MEMBER_SYNC --es group_id "<uuid>"
 */
class DebugBroadcastGroupMemberSyncReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        // A missing intent, a missing extra and a whitespace-only value all become an empty
        // string, so one check covers all three.
        val groupId = intent?.getStringExtra(EXTRA_GROUP_ID)?.trim().orEmpty()
        if (groupId.isEmpty()) {
            MeshLog.w("DEBUG_BROADCAST_GROUP_MEMBER_SYNC: missing group_id")
            return
        }
        val app = context.applicationContext as? BeldaLorApp ?: return
        app.scheduleDebugBroadcastGroupMemberSync(groupId)
        MeshLog.i("DEBUG_BROADCAST_GROUP_MEMBER_SYNC: group=$groupId")
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_BROADCAST_GROUP_MEMBER_SYNC"
        const val EXTRA_GROUP_ID = "group_id"
    }
}
