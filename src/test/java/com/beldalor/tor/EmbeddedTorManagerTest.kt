package com.beldalor.tor

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldalor.data.SettingsRepository
import com.beldalor.network.IncomingPacket
import com.beldalor.network.LanTransport
import com.beldalor.network.MessageMeta
import com.beldalor.network.SocksProxy
import com.beldalor.util.PeerAddress
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * One manager at a time, also across test runs on this machine: its SOCKS port 9160 is fixed. The
 * file lock is held from setUp until tearDown has closed the port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmbeddedTorManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsRepository(context)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val appPort = ServerSocket(0).use { it.localPort }
    private val server = LanTransport(appPort) { }
    private val client = LanTransport(ServerSocket(0).use { it.localPort }) { }
    private val manager = EmbeddedTorManager(context, settings, scope) { appPort }

    private lateinit var portLock: FileLock

    @Before
    fun setUp() {
        portLock = FileChannel.open(
            File(System.getProperty("java.io.tmpdir"), "beldalor-socks-9160.lock").toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        ).lock()
    }

    @After
    fun tearDown() {
        manager.stop()
        runServices()
        client.stop()
        server.stop()
        scope.cancel()
        portLock.channel().close()
    }

    /** Robolectric only records service starts and stops; this plays the system's part. */
    private fun runServices() {
        val app = shadowOf(context)
        while (true) {
            val started = app.nextStartedService
            if (started != null) {
                val name = started.component!!.className
                services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), started).create()
                }.startCommand(0, 0)
                continue
            }
            val stopped = app.nextStoppedService ?: return
            services.remove(stopped.component!!.className)?.destroy()
        }
    }

    private fun awaitState(check: (EmbeddedTorState) -> Boolean): EmbeddedTorState {
        val deadline = System.currentTimeMillis() + 20_000
        while (!check(manager.state.value)) {
            assertTrue("state stayed ${manager.state.value}", System.currentTimeMillis() < deadline)
            runServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return manager.state.value
    }

    private fun socksOpen(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 9160), 1_000) } }.isSuccess

    /** The hidden service forwards to [server], the app's TCP server; [client] dials it by onion name. */
    @Test
    fun enabledTorGoesReadyAndCarriesText2ToTheOnionAddressAndStopClosesSocks() {
        assertFalse("port 9160 is taken", socksOpen())
        settings.saveTorSettings(true, null)
        manager.startIfNeeded()

        val ready = awaitState { it.status == EmbeddedTorStatus.On && it.onionAddress != null }
        assertEquals(62, ready.onionAddress!!.length)
        assertTrue(runBlocking { manager.awaitSocksReady(5_000) })
        val (socksHost, socksPort) = manager.socksProxyOrNull()!!
        server.startServer()
        val received = scope.async(start = CoroutineStart.UNDISPATCHED) {
            server.incomingPackets.first { it.packet is IncomingPacket.Text2 }.packet as IncomingPacket.Text2
        }
        val onion = PeerAddress(ready.onionAddress, appPort)
        assertTrue(runBlocking { client.connect(onion, SocksProxy(socksHost, socksPort), null) })
        assertTrue(client.connectedViaTor)
        assertTrue(runBlocking { client.sendText2("m1", "over tor", MessageMeta()) })
        assertEquals("over tor", runBlocking { withTimeout(10_000) { received.await() } }.content)

        manager.stop()
        runServices()
        assertFalse(socksOpen())
        assertEquals(EmbeddedTorStatus.Off, manager.state.value.status)
    }

    @Test
    fun disabledTorStartsNothing() {
        settings.saveTorSettings(false, null)
        manager.startIfNeeded()

        assertNull(shadowOf(context).peekNextStartedService())
        assertFalse(socksOpen())
        assertEquals(EmbeddedTorStatus.Off, manager.state.value.status)
        assertNull(manager.socksProxyOrNull())
    }
}
