/*
 * Drives the app's embedded Tor end to end under Robolectric. Enabling Tor in settings must yield
 * an onion address, and a second app must deliver a text to that address through the SOCKS port.
 * Stopping Tor must then close the port, and with Tor disabled nothing may start at all.
 * Robolectric only queues service starts and stops, so runServices creates and drives those
 * services, and waitFor runs it together with the main looper while it polls. Each test owns the
 * fixed port from setUp to tearDown through a file lock that other processes also respect.
 */
package com.beldalor.tor

import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldalor.BeldaLorApp
import com.beldalor.addContactFor
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.startPeer
import com.beldalor.stopPeer
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app's embedded Tor, dialled by a second app on loopback. One Tor at a time, also across test
 * runs on this machine: its SOCKS port 9160 is fixed, so a file lock is held from setUp until
 * tearDown has closed the port.
 */
@RunWith(RobolectricTestRunner::class)
class EmbeddedTorManagerTest {
    /**
     * Installs the stub keystore provider once, before any test of the class runs.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeystore() = AndroidKeyStoreProvider.install()
    }

    private val app: BeldaLorApp = ApplicationProvider.getApplicationContext()
    private lateinit var peer: BeldaLorApp
    /**
     * Running service controllers keyed by class name: a repeated start reuses the created
     * instance, and a stop destroys it and forgets it.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private lateinit var portLock: FileLock

    @Before
    fun setUp() {
        // lock() blocks while another process holds this file, so a parallel run waits here
        // instead of meeting a busy port; closing the channel in tearDown releases the lock.
        portLock = FileChannel.open(
            File(System.getProperty("java.io.tmpdir"), "beldalor-socks-9160.lock").toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        ).lock()
        peer = startPeer()
    }

    @After
    fun tearDown() {
        // Tor is stopped and its service stop is delivered before the peer goes away; the port
        // lock is released last.
        app.embeddedTorManager.stop()
        runServices()
        stopPeer(peer)
        portLock.channel().close()
    }

    /** Robolectric only records service starts and stops; this plays the system's part. */
    private fun runServices() {
        val shadow = shadowOf(app)
        // Each pass serves every pending start before it looks at the next stop, and the loop
        // returns only when both queues are empty.
        while (true) {
            val started = shadow.nextStartedService
            if (started != null) {
                val name = started.component!!.className
                // The first start of a class builds and creates the service; every start then
                // sends it a start command.
                services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), started).create()
                }.startCommand(0, 0)
                continue
            }
            val stopped = shadow.nextStoppedService ?: return
            services.remove(stopped.component!!.className)?.destroy()
        }
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls every 50 ms for up to 30 s, running queued services and the main looper between
        // checks; on timeout the failure message carries the current Tor state.
        val deadline = System.currentTimeMillis() + 30_000
        while (!what()) {
            assertTrue("timed out; Tor state ${app.embeddedTorManager.state.value}", System.currentTimeMillis() < deadline)
            runServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Any failure to connect within one second, including a refused connection, counts as closed.
     */
    private fun socksOpen(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 9160), 1_000) } }.isSuccess

    @Test
    fun enabledTorGetsAnOnionAddressThatCarriesText2AndStopClosesSocks() {
        // Anything already listening on 9160 would answer the SOCKS checks below in Tor's place.
        assertFalse("port 9160 is taken", socksOpen())
        app.settingsRepository.saveTorSettings(true, null)
        app.updateTorTransport()
        waitFor { app.embeddedTorManager.state.value.run { status == EmbeddedTorStatus.On && onionAddress != null } }
        val onion = app.embeddedTorManager.state.value.onionAddress!!
        // A v3 onion name is 56 characters plus ".onion", which gives 62 in all.
        assertEquals(62, onion.length)

        // The peer knows the app by its onion address alone and reaches it through the SOCKS port.
        peer.settingsRepository.saveTorSettings(true, null)
        val appAtPeer = runBlocking {
            app.addContactFor(peer)
            // With no LAN endpoint in the payload, the onion endpoint with the app's TCP port is
            // the only route the peer has.
            val payload = ContactQrPayload(
                name = app.broadcastName(),
                publicKey = app.identityManager.publicKeyBase64,
                lanEndpoint = null,
                fingerprint = app.identityManager.fingerprint,
                onionEndpoint = "$onion:${app.settingsRepository.getTcpPort()}",
            )
            peer.contactRepository.addFromQr(payload).getOrThrow()
        }
        val id = runBlocking { peer.messageRepository.createOutgoingText(appAtPeer, "over tor").id }
        peer.outboxProcessor.scheduleFlush(appAtPeer, urgent = true)
        waitFor { runBlocking { peer.messageRepository.getById(id)?.deliveryStatus } == "DELIVERED" }
        assertTrue(peer.transport.connectedViaTor)
        assertTrue(app.transport.connectedViaTor)

        app.embeddedTorManager.stop()
        runServices()
        // A closed server socket whose accept thread is still blocked keeps listening until that
        // thread has been woken, so the port is given a moment to go.
        waitFor { !socksOpen() }
        assertEquals(EmbeddedTorStatus.Off, app.embeddedTorManager.state.value.status)
    }

    @Test
    fun disabledTorStartsNothing() {
        app.settingsRepository.saveTorSettings(false, null)
        app.embeddedTorManager.startIfNeeded()

        assertNull(app.torProxyOrNull())
        assertFalse(socksOpen())
        assertEquals(EmbeddedTorStatus.Off, app.embeddedTorManager.state.value.status)
        // generateSequence drains the recorded starts until none is left, and none of them may
        // name a class containing "Tor".
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { "Tor" in it.component!!.className })
    }
}
