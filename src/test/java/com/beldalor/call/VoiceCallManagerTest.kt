/*
 * Drives two full app instances, this one and a peer started on loopback, through voice calls with
 * VoiceCallManager. One test rings, accepts, runs on the LAN path and hangs up; the other rings
 * and rejects. Each test records every state a side emits on a background scope. It waits by
 * idling the main looper in 50 ms steps for up to 30 seconds. Setup makes each app a contact of
 * the other and switches both to a privacy mode that allows the LAN.
 */
package com.beldalor.call

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.addContactFor
import com.beldalor.startPeer
import com.beldalor.stopPeer
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls from the app to a second app on loopback, both on the LAN path. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallManagerTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeystore() = AndroidKeyStoreProvider.install()
    }

    private val app: BeldaLorApp = ApplicationProvider.getApplicationContext()
    private lateinit var peer: BeldaLorApp
    /**
     * The peer's contact id as stored in this app, which startOutgoing takes.
     */
    private var peerAtApp = 0L
    /**
     * Collectors started by statesOf run here; tearDown cancels this scope, because a collect on a
     * state flow does not end by itself.
     */
    private val watch = CoroutineScope(Dispatchers.Default)

    @Before
    fun setUp() {
        peer = startPeer()
        // TOR_MAX, the default, keeps every call on Tor; this mode takes the LAN when it is there.
        for (side in listOf(app, peer)) side.settingsRepository.setCallPrivacyMode(CallPrivacyMode.WEBRTC_QUALITY)
        runBlocking {
            // Contacts are added in both directions, so each side knows the other before a call
            // starts.
            peerAtApp = app.addContactFor(peer)
            peer.addContactFor(app)
        }
    }

    @After
    fun tearDown() {
        watch.cancel()
        stopPeer(peer)
    }

    /** Every state a side passes through, so the short ENDED step is not missed. */
    private fun statesOf(side: BeldaLorApp): List<VoiceCallState> =
        Collections.synchronizedList(mutableListOf<VoiceCallState>()).also { seen ->
            watch.launch { side.voiceCallManager.state.collect { seen += it } }
        }

    /**
     * If the condition is not met within 30 s, withTimeout throws and the test fails instead of
     * hanging.
     */
    private fun waitFor(what: () -> Boolean) = runBlocking {
        withTimeout(30_000) {
            while (!what()) {
                shadowOf(Looper.getMainLooper()).idle()
                delay(50)
            }
        }
    }

    /**
     * Holds the synchronized list's lock while scanning, since the collector may add to it at the
     * same time; the last ENDED state carries the final reason.
     */
    private fun List<VoiceCallState>.ended() = synchronized(this) { lastOrNull { it.phase == CallPhase.ENDED } }

    @Test
    fun callRingsIsAcceptedRunsOverLanAndEndsOnBothSides() {
        val atApp = statesOf(app)
        val atPeer = statesOf(peer)
        app.voiceCallManager.startOutgoing(peerAtApp)
        waitFor { peer.voiceCallManager.state.value.phase == CallPhase.INCOMING_RINGING }
        // The caller's phase is read only once the callee is ringing.
        assertEquals(CallPhase.OUTGOING_RINGING, app.voiceCallManager.state.value.phase)

        peer.voiceCallManager.acceptIncoming()
        waitFor {
            listOf(app, peer).all { it.voiceCallManager.state.value.phase == CallPhase.ACTIVE }
        }
        for (side in listOf(app, peer)) {
            // In WEBRTC_QUALITY mode with a loopback peer, both sides must settle on LAN_UDP.
            assertEquals(CallMediaPath.LAN_UDP, side.voiceCallManager.state.value.mediaPath)
        }

        app.voiceCallManager.endCall()
        waitFor { atApp.ended() != null && atPeer.ended() != null }
        // The peer, not the side that hung up, is the one that reports the disconnected reason.
        assertEquals(app.getString(R.string.call_disconnected), atPeer.ended()!!.endReason)
    }

    @Test
    fun rejectedCallEndsAsRejected() {
        val atApp = statesOf(app)
        app.voiceCallManager.startOutgoing(peerAtApp)
        waitFor { peer.voiceCallManager.state.value.phase == CallPhase.INCOMING_RINGING }

        peer.voiceCallManager.rejectIncoming()
        waitFor { atApp.ended() != null }
        assertEquals(app.getString(R.string.call_rejected), atApp.ended()!!.endReason)
    }
}
