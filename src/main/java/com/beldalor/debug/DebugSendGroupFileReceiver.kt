/*
 * Lets a debug build send a file to a group. A group id and a device file path arrive as broadcast
 * extras; they are checked for presence, logged, and handed to the application's scheduling
 * method.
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
 * adb push <local_file> /sdcard/Download/beldalor_test.bin
 * adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugSendGroupFileReceiver \
 *   -a com.beldalor.DEBUG_SEND_GROUP_FILE --es group_id "<uuid>" --es file_path "/sdcard/Download/beldalor_test.bin"
 */
class DebugSendGroupFileReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val groupId = intent?.getStringExtra(EXTRA_GROUP_ID)?.trim().orEmpty()
        // The path is not checked here for existence or readability; scheduleDebugSendGroupFile
        // receives it as given after trimming.
        val path = intent?.getStringExtra(EXTRA_FILE_PATH)?.trim().orEmpty()
        // Both extras are required. If either is blank after trimming, only the warning is logged
        // and no scheduling call is made.
        if (groupId.isEmpty() || path.isEmpty()) {
            MeshLog.w("DEBUG_SEND_GROUP_FILE: missing group_id or file_path")
            return
        }
        val app = context.applicationContext as? BeldaLorApp ?: return
        MeshLog.i("DEBUG_SEND_GROUP_FILE: group=$groupId path=$path")
        app.scheduleDebugSendGroupFile(groupId, path)
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_SEND_GROUP_FILE"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_FILE_PATH = "file_path"
    }
}
