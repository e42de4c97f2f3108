/*
 * Debug-only trigger that calls the application's scheduleDebugEnableTor. The intent carries no
 * extras, and the call is skipped in release builds or when the application context is not a
 * BeldaLorApp.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp

/**
 * Debug-only (release: no-op).
 * ADB: adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugEnableTorReceiver -a com.beldalor.DEBUG_ENABLE_TOR
 */
class DebugEnableTorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val app = context.applicationContext as? BeldaLorApp ?: return
        app.scheduleDebugEnableTor()
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_ENABLE_TOR"
    }
}
