package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.beldalor.BuildConfig
import com.beldalor.MainActivity
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

/**
 * Debug automation: launch the UI and wake the app when the debug broadcast arrives.
 */
class DebugWakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Release builds ignore the broadcast entirely.
        if (!BuildConfig.DEBUG) return
        MeshLog.i("DEBUG_WAKE: automation launch requested")
        val launch = Intent(context, MainActivity::class.java).apply {
            putExtra("com.beldalor.extra.AUTOMATION_WAKE", true)
            // NEW_TASK is required because a receiver context is not an Activity.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        }
        context.startActivity(launch)
        val app = context.applicationContext as? BeldaLorApp
        // The wake runs on the main thread 900 ms after the launch. It is skipped when the
        // application is not a BeldaLorApp.
        Handler(Looper.getMainLooper()).postDelayed(
            { app?.wakeForAutomation() },
            900,
        )
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_WAKE"
    }
}
