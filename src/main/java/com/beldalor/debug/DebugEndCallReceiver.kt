/*
 * Debug-only trigger that logs the request and calls the application's runDebugEndCall. Release
 * builds return at once, and the application context is expected to be a BeldaLorApp.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

/**
 * Debug-only:
 * adb shell am broadcast -a com.beldalor.DEBUG_END_CALL
 */
class DebugEndCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        val app = context.applicationContext as BeldaLorApp
        MeshLog.i("DEBUG_END_CALL")
        app.runDebugEndCall()
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_END_CALL"
    }
}
