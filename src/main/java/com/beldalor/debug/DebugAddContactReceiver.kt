package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

/**
 * Debug-only (release: no-op): BroadcastReceiver zum Simulieren eines Contact-Scans ohne Kamera.
 * ADB:
 *   adb shell am broadcast -n com.beldalor/com.beldalor.debug.DebugAddContactReceiver \
 *     -a com.beldalor.DEBUG_ADD_CONTACT --es qr_uri "beldalor://contact?id=1&wg=..."
 */
class DebugAddContactReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return

        // A null intent, a missing extra and whitespace-only text all become empty and are
        // rejected below.
        val raw = intent?.getStringExtra(EXTRA_QR_URI)?.trim().orEmpty()
        if (raw.isEmpty()) {
            MeshLog.w("DEBUG_ADD_CONTACT: missing qr_uri")
            return
        }

        // The safe cast returns quietly if the application is a different class, instead of
        // throwing.
        val app = context.applicationContext as? BeldaLorApp ?: return
        MeshLog.i("DEBUG_ADD_CONTACT: $raw")
        app.scheduleDebugAddContact(raw)
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_ADD_CONTACT"
        const val EXTRA_QR_URI = "qr_uri"
    }
}
