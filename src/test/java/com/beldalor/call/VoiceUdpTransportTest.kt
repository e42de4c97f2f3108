/*
 * Runs two VoiceUdpTransport instances on free loopback ports, one for each of two identities. It
 * checks that an Opus frame sent by each side arrives unchanged at the other, and that a call-end
 * packet fires the receiver's hangup callback. Each side's SessionCrypto is built from its own
 * identity and the other's public key, so the frames pass through encryption on the way. Both
 * transports are started with the same call id before anything is sent.
 */
package com.beldalor.call

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.beldalor.call.VoiceCallAudioConfig.FRAME_BYTES
import com.beldalor.crypto.IdentityManager
import com.beldalor.crypto.SessionCrypto
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import java.net.DatagramSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: these classes need only a Context, not the whole app with its network.
@Config(application = Application::class)
class VoiceUdpTransportTest {
    @Test
    fun peersOnLoopbackExchangeEncryptedOpusFramesAndCallEndHangsUpTheOther() {
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val alice = IdentityManager(context)
        // A second device: the same code on preferences of its own.
        val bob = IdentityManager(
            object : ContextWrapper(context) {
                // Returning itself keeps calls through getApplicationContext on the prefixed
                // preferences too.
                override fun getApplicationContext(): Context = this
                override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                    super.getSharedPreferences("bob_$name", mode)
            },
        )
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so that the
        // transport can bind that port.
        val alicePort = DatagramSocket(0).use { it.localPort }
        val bobPort = DatagramSocket(0).use { it.localPort }
        // A single SupervisorJob scope serves both transports and is cancelled only after both
        // have stopped.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val aliceUdp = VoiceUdpTransport(alicePort, scope)
        val bobUdp = VoiceUdpTransport(bobPort, scope)
        val heardByAlice = LinkedBlockingQueue<ByteArray>()
        val heardByBob = LinkedBlockingQueue<ByteArray>()
        val bobHungUp = CountDownLatch(1)
        // Alice passes no hangup callback; only Bob's side is checked for one.
        aliceUdp.start("call-1", SessionCrypto(alice, bob.publicKeyBase64), { _, opus -> heardByAlice.add(opus) })
        bobUdp.start(
            "call-1",
            SessionCrypto(bob, alice.publicKeyBase64),
            onFrame = { _, opus -> heardByBob.add(opus) },
            onRemoteHangup = { bobHungUp.countDown() },
        )

        val codec = OpusVoiceCodec(OpusVoiceCodec.BITRATE_LAN)
        // The two inputs differ (bytes cycling 0 to 49 against silence), so a frame delivered to
        // the wrong side would fail the equality checks.
        val fromAlice = codec.encode(ByteArray(FRAME_BYTES) { (it % 50).toByte() })!!
        val fromBob = codec.encode(ByteArray(FRAME_BYTES))!!
        aliceUdp.sendOpusFrame("call-1", fromAlice, "127.0.0.1", bobPort)
        bobUdp.sendOpusFrame("call-1", fromBob, "127.0.0.1", alicePort)
        // poll returns null if nothing arrives within 5 s, and assertArrayEquals then fails.
        val atBob = heardByBob.poll(5, TimeUnit.SECONDS)
        assertArrayEquals(fromAlice, atBob)
        assertArrayEquals(fromBob, heardByAlice.poll(5, TimeUnit.SECONDS))
        // A fresh decoder must turn the received packet back into one full PCM frame.
        assertEquals(FRAME_BYTES, OpusVoiceCodec(OpusVoiceCodec.BITRATE_LAN).decode(atBob!!)!!.size)

        // Only Alice sends the call end; Bob's onRemoteHangup counts the latch down.
        aliceUdp.sendCallEnd("call-1", "127.0.0.1", bobPort)
        assertTrue(bobHungUp.await(5, TimeUnit.SECONDS))
        aliceUdp.stop()
        bobUdp.stop()
        scope.cancel()
    }
}
