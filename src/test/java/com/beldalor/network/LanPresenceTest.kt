/*
 * Runs UDP discovery, presence and contact reachability on loopback without the whole app, giving
 * each instance its own address in 127.0.0.x and its own ports. Each test starts its instances and
 * records their `stop` functions, which `tearDown` runs. Results are read from the components'
 * flows with `first { }` under `TIMEOUT_MS`, so a test that never sees the expected state fails
 * with a timeout instead of hanging.
 */
package com.beldalor.network

import androidx.test.core.app.ApplicationProvider
import com.beldalor.data.db.ContactEntity
import java.net.DatagramSocket
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Discovery, presence and reachability on loopback: 127.0.0.2 and .3 stand for two LAN hosts. */
// A plain Application: the transports are joined here by hand, without the whole app's network.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LanPresenceTest {
    /**
     * Stop callbacks of everything a test started; `tearDown` runs them all and then clears the
     * broadcast-address property so it does not carry over to other tests.
     */
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        stops.forEach { it() }
        System.clearProperty("beldalor.broadcastAddress")
    }

    @Test
    fun udpDiscoveryFindsThePeerThroughTheBroadcastSetting() {
        System.setProperty("beldalor.broadcastAddress", "127.255.255.255")
        val udpPort = freeUdpPort()
        // Both instances share one UDP port and differ in name, address and advertised TCP port.
        val a = UdpLanDiscovery({ "Alpha" }, { "127.0.0.2" }, 9101, udpPort).also { stops += it::stop }
        val b = UdpLanDiscovery({ "Beta" }, { "127.0.0.3" }, 9102, udpPort).also { stops += it::stop }
        a.start()
        b.start()

        val found = runBlocking { withTimeout(TIMEOUT_MS) { a.peers.first { it.isNotEmpty() } } }
        // A lists only B, by name and advertised address, and not itself.
        assertEquals(listOf("Beta" to "127.0.0.3:9102"), found.map { it.name to "${it.ipAddress}:${it.port}" })
    }

    @Test
    fun presenceMarksEachContactOnline() {
        // The TCP port is two below a free UDP port, so the presence port it implies is the free
        // one: a free UDP port 40000 gives TCP 39998 and presence on 40000.
        val tcpA = freeUdpPort() - 2
        val tcpB = freeUdpPort() - 2
        val contactA = ContactEntity(id = 1, name = "Alpha", ipAddress = "127.0.0.2", port = tcpA)
        val contactB = ContactEntity(id = 2, name = "Beta", ipAddress = "127.0.0.3", port = tcpB)
        // Each manager has the other as its only contact and pings every 300 ms.
        val a = PresenceManager({ "Alpha" }, { "127.0.0.2" }, { tcpA }, { listOf(contactB) }, pingIntervalMs = { 300L })
        val b = PresenceManager({ "Beta" }, { "127.0.0.3" }, { tcpB }, { listOf(contactA) }, pingIntervalMs = { 300L })
        stops += a::stop
        stops += b::stop
        a.start()
        b.start()

        runBlocking {
            withTimeout(TIMEOUT_MS) {
                // A must see contact 2 (Beta) online and B must see contact 1 (Alpha) online.
                a.presence.first { it[2L]?.isOnline == true }
                b.presence.first { it[1L]?.isOnline == true }
            }
        }
    }

    @Test
    fun reachabilityNeedsThePeersFingerprint() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val peer = newIdentity(context, "peer")
        val stranger = newIdentity(context, "stranger")
        // The port is taken from a server socket that is closed again before the transport binds
        // it.
        val port = ServerSocket(0).use { it.localPort }
        LanTransport(port) { }.apply {
            // The server answers handshakes with the peer's fingerprint.
            setLocalFingerprint { peer.fingerprint }
            startServer()
            stops += ::stop
        }
        // The wrong key comes first, so it has been probed once the right one turns reachable.
        val contacts = listOf(
            ContactEntity(id = 1, name = "Impostor", ipAddress = "127.0.0.1", port = port, publicKey = stranger.publicKeyBase64),
            ContactEntity(id = 2, name = "Peer", ipAddress = "127.0.0.1", port = port, publicKey = peer.publicKeyBase64),
        )
        // Tor, Wi-Fi-less and already-connected paths are all switched off, so reachability can
        // only come from probing the contacts on the LAN.
        val manager = ContactReachabilityManager(
            appContext = context,
            contactsProvider = { contacts },
            torEnabled = { false },
            wifiAvailable = { true },
            torProxy = { null },
            torReady = { false },
            activeChatContactId = { -1L },
            transportConnected = { false },
            connectedContactId = { null },
            connectedViaTor = { false },
            lanPresenceOnline = { false },
            lanPresenceLastSeen = { null },
            wifiNetworkId = { "test-lan" },
            localLanIp = { "127.0.0.1" },
        )
        stops += manager::stop
        manager.start()

        // Contact 2, whose key matches the server's fingerprint, must turn reachable over Wi-Fi.
        val states = runBlocking { withTimeout(TIMEOUT_MS) { manager.reachability.first { it[2L]?.isReachable == true } } }
        assertTrue(states.getValue(2L).viaWifi)
        // Contact 1 has the same address and port but another key, and stays unreachable.
        assertFalse(states.getValue(1L).isReachable)
    }

    /**
     * Binds UDP sockets on port 0 until the system hands out a port above 1026, so subtracting 2
     * leaves a TCP port of at least 1025.
     */
    private fun freeUdpPort(): Int {
        while (true) {
            val port = DatagramSocket(0).use { it.localPort }
            // Presence listens on TCP port + 2, so the TCP port must stay in range.
            if (port > 1026) return port
        }
    }

    private companion object {
        /**
         * Upper bound for every wait in these tests.
         */
        const val TIMEOUT_MS = 20_000L
    }
}
