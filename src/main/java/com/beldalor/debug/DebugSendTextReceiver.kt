/*
 * Debug-only receiver that reads a contact id and message text from a broadcast and asks the
 * application object to schedule sending that text to the contact. A missing intent or contact_id
 * falls back to -1, and the text is trimmed.
 */
package com.beldalor.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldalor.BuildConfig
import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog

/** ADB: `am broadcast -a com.beldalor.DEBUG_SEND_TEXT -n … --el contact_id <cid> --es text "msg"` */
class DebugSendTextReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        // Two fallbacks are used here: the extra default covers a missing key, and the elvis
        // covers a null intent.
        val contactId = intent?.getLongExtra(EXTRA_CONTACT_ID, -1L) ?: -1L
        val text = intent?.getStringExtra(EXTRA_TEXT)?.trim().orEmpty()
        // An id of zero or below, or blank text, logs a warning and stops.
        if (contactId <= 0L || text.isEmpty()) {
            MeshLog.w("DEBUG_SEND_TEXT: missing contact_id or text")
            return
        }
        // Returns without logging when the application is not BeldaLorApp.
        val app = context.applicationContext as? BeldaLorApp ?: return
        MeshLog.i("DEBUG_SEND_TEXT: contact=$contactId text=$text")
        app.scheduleDebugSendText(contactId, text)
    }

    companion object {
        const val ACTION = "com.beldalor.DEBUG_SEND_TEXT"
        const val EXTRA_CONTACT_ID = "contact_id"
        const val EXTRA_TEXT = "text"
    }
}
