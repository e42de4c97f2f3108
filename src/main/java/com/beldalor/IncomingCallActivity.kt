package com.beldalor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.beldalor.call.CallPhase
import com.beldalor.ui.BeldaLorTheme
import com.beldalor.ui.VoiceCallOverlayContent
import com.beldalor.util.LocaleHelper

/**
 * Full-screen incoming call, shown over the lock screen when a call rings while the app is in the
 * background. It hosts VoiceCallOverlayContent directly, so the ended screen and
 * onCallSessionEnded take effect here.
 */
class IncomingCallActivity : ComponentActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.readSavedLanguage(base)))
    }

    private val app get() = application as BeldaLorApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        setContent {
            val theme by app.themeMode.collectAsState()
            val callState by app.voiceCallManager.state.collectAsState()
            // A launch after the call is over closes at once. A call ended by either side stays
            // ENDED for less than the overlay's 800 ms, so IDLE closes the screen as well.
            LaunchedEffect(callState.phase) {
                if (callState.phase == CallPhase.IDLE) finish()
            }
            BeldaLorTheme(theme) {
                VoiceCallOverlayContent(
                    app = app,
                    autoAcceptOnLaunch = intent.getBooleanExtra(EXTRA_AUTO_ACCEPT, false),
                    onAutoAcceptConsumed = { intent.removeExtra(EXTRA_AUTO_ACCEPT) },
                    onCallSessionEnded = { finish() },
                )
            }
        }
    }

    /** Undoes the show-when-locked and turn-screen-on set in onCreate once the call has ended. */
    fun clearLockscreenDisplayFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    companion object {
        const val EXTRA_CONTACT_ID = "com.beldalor.extra.CALL_CONTACT_ID"

        /** Set by the call notification's accept action: the call is accepted as the screen opens. */
        const val EXTRA_AUTO_ACCEPT = "com.beldalor.extra.CALL_AUTO_ACCEPT"

        fun launch(context: Context, contactId: Long) {
            val intent = Intent(context, IncomingCallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_CONTACT_ID, contactId)
            }
            context.startActivity(intent)
        }
    }
}
