/*
 * Lets a debug build request a full sync of one group. It reads a group id extra and rejects a
 * blank value with a warning. It then calls the application's group dispatcher directly, not a
 * scheduling method, and logs the id.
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
 * adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugRequestFullGroupSyncReceiver \
 *   -a com.beldalor.DEBUG_REQUEST_FULL_GROUP_SYNC --es group_id "<uuid>"
 */
class DebugRequestFullGroupSyncReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val groupId = intent?.getStringExtra(EXTRA_GROUP_ID)?.trim().orEmpty()
        if (groupId.isEmpty()) {
            MeshLog.w("DEBUG_REQUEST_FULL_GROUP_SYNC: missing group_id")
            return
        }
        val app = context.applicationContext as? BeldaLorApp ?: return
        // The id is passed on after trimming only, with no format check, so any non-blank string
        // reaches the dispatcher.
        app.groupDispatcher.requestFullGroupSync(groupId)
        MeshLog.i("DEBUG_REQUEST_FULL_GROUP_SYNC: group=$groupId")
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_REQUEST_FULL_GROUP_SYNC"
        const val EXTRA_GROUP_ID = "group_id"
    }
}
