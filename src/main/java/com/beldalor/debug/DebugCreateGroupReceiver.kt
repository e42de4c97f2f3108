/*
 * Creates a debug group from a name and a comma-separated list of numeric member ids, both sent as
 * broadcast extras. Both inputs are checked before the application is touched, and then they are
 * handed to its scheduling method.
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
 * adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugCreateGroupReceiver \
 *   -a com.beldalor.DEBUG_CREATE_GROUP --es group_name "ES Multi 1" --es member_ids "1234567890,0987654321"
 */
class DebugCreateGroupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return

        val name = intent?.getStringExtra(EXTRA_GROUP_NAME)?.trim().orEmpty()
        val memberIdsRaw = intent?.getStringExtra(EXTRA_MEMBER_IDS)?.trim().orEmpty()
        if (name.isEmpty() || memberIdsRaw.isEmpty()) {
            MeshLog.w("DEBUG_CREATE_GROUP: missing group_name or member_ids")
            return
        }

        // Entries that do not parse are dropped silently, so "12, abc,34" yields [12, 34];
        // duplicate ids are kept.
        val memberIds = memberIdsRaw
            .split(',')
            .mapNotNull { it.trim().toLongOrNull() }

        // Only ids that parsed are counted, so "12,abc" fails here even though two entries were
        // given.
        if (memberIds.size < 2) {
            MeshLog.w("DEBUG_CREATE_GROUP: need at least 2 member ids")
            return
        }

        val app = context.applicationContext as? BeldaLorApp ?: return
        app.scheduleDebugCreateGroup(name, memberIds)
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_CREATE_GROUP"
        const val EXTRA_GROUP_NAME = "group_name"
        const val EXTRA_MEMBER_IDS = "member_ids"
    }
}
