/*
 * Connects two WebRtcCallEngine instances in one process with no network signalling between them.
 * The offer, the answer and every ICE candidate are encoded with CallRtcSignaling and parsed back
 * before the other engine sees them. Signalling runs as a coroutine on the IO scope. Meanwhile the
 * test thread idles Robolectric's main looper until both engines report connected and signalling
 * has finished, and the engines are then released the same way. A latch of two counts the
 * onConnected calls, and onFailed stores any message for the final check.
 */
package com.beldalor.call

import android.app.Application
import android.os.Looper
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.webrtc.IceCandidate

@RunWith(RobolectricTestRunner::class)
// A plain Application: these classes need only a Context, not the whole app with its network.
@Config(application = Application::class)
class WebRtcCallEngineTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One count per engine; zero means both onConnected callbacks have run.
     */
    private val connected = CountDownLatch(2)

    /**
     * Written from an engine callback and read on the test thread.
     */
    @Volatile
    private var failure: String? = null

    private lateinit var caller: WebRtcCallEngine
    private lateinit var callee: WebRtcCallEngine

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun twoEnginesWiredThroughTheirSignalsConnect() {
        // Each engine reaches the other through a lambda, because neither exists when the first is
        // built; the lateinit callee is read only when a candidate is passed on.
        caller = engine(isInitiator = true) { callee }
        callee = engine(isInitiator = false) { caller }
        // Offer and answer travel as the call signals do, through their JSON.
        val signalling = scope.async {
            // Both sides are prepared before the offer is created; the caller then applies the
            // callee's answer to finish the exchange.
            caller.prepareOfferer()
            callee.prepareAnswerer()
            val offer = CallRtcSignaling.parse(CallRtcSignaling.encodeOffer(caller.createAndSendOffer(), false))
            val answer = callee.handleRemoteOffer((offer as RtcSignal.Offer).sdp)
            caller.handleRemoteAnswer((CallRtcSignaling.parse(CallRtcSignaling.encodeAnswer(answer)) as RtcSignal.Answer).sdp)
        }
        runMainLooperUntil { connected.count == 0L && signalling.isCompleted }
        // getCompleted rethrows any signalling failure, and throws IllegalStateException if the
        // ten seconds ran out first; it is experimental API, hence the opt-in.
        signalling.getCompleted()
        val released = scope.async {
            caller.release()
            callee.release()
        }
        runMainLooperUntil { released.isCompleted }

        assertEquals(0L, connected.count)
        assertNull(failure)
    }

    /**
     * Builds an audio-only engine whose local ICE candidates go through a JSON round trip and then
     * straight to the peer.
     */
    private fun engine(isInitiator: Boolean, peer: () -> WebRtcCallEngine) = WebRtcCallEngine(
        context = RuntimeEnvironment.getApplication(),
        scope = scope,
        withVideo = false,
        isInitiator = isInitiator,
        onLocalIceCandidate = { candidate ->
            val json = CallRtcSignaling.encodeIce(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
            val ice = CallRtcSignaling.parse(json) as RtcSignal.Ice
            peer().addRemoteIceCandidate(IceCandidate(ice.sdpMid, ice.sdpMLineIndex, ice.candidate))
        },
        onConnected = { connected.countDown() },
        onFailed = { failure = it },
    )

    /**
     * Returns quietly at the ten-second deadline; the assertions that follow report the failure.
     */
    private fun runMainLooperUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
