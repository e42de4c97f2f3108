/*
 * Gives a debug-only trigger that asks the application to schedule deletion of test groups.
 * scheduleDebugDeleteTestGroups decides which groups count as test groups, and nothing happens in
 * release builds or under another application class.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp

/**
 * Debug-only (release: no-op).
 *
 * ADB:
 * adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugDeleteTestGroupsReceiver \
 *   -a com.beldalor.DEBUG_DELETE_TEST_GROUPS
 */
class DebugDeleteTestGroupsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val app = context.applicationContext as? BeldaLorApp ?: return
        app.scheduleDebugDeleteTestGroups()
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_DELETE_TEST_GROUPS"
    }
}
