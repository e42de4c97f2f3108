package com.beldalor.tor

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldalor.data.SettingsRepository
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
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

/** One manager at a time: its SOCKS port 9160 is fixed, and tearDown closes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmbeddedTorManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsRepository(context)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val appPort = 39_000 + (System.nanoTime() % 1000).toInt()
    private val manager = EmbeddedTorManager(context, settings, scope) { appPort }

    @After
    fun tearDown() {
        manager.stop()
        runServices()
        scope.cancel()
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

    @Test
    fun enabledTorGoesReadyWithOnionAddressAndStopClosesSocks() {
        assertFalse("port 9160 is taken", socksOpen())
        settings.saveTorSettings(true, null)
        manager.startIfNeeded()

        val ready = awaitState { it.status == EmbeddedTorStatus.On && it.onionAddress != null }
        assertEquals(62, ready.onionAddress!!.length)
        assertTrue(runBlocking { manager.awaitSocksReady(5_000) })
        assertEquals("127.0.0.1" to 9160, manager.socksProxyOrNull())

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
