/*
 * Announces this device on the LAN and collects peers that announce themselves the same way. start
 * binds one shared UDP socket and then launches a listen loop and a beacon loop on an IO scope;
 * both loops run while isRunning holds and their jobs are not cancelled. handlePacket parses each
 * received packet, stores it under the peer's advertised IP so a newer beacon replaces the older
 * one, and publishes a name-sorted list through peers. stop cancels both loops, closes the socket
 * and empties that list.
 */
package com.beldalor.network

import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * LAN discovery using lightweight UDP broadcast.
 *
 * Broadcasts a tiny UDP packet to the LAN and listens for similar packets
 * from peers.
 *
 * Packet format: "BELDALOR|<device_name>|<ip>|<port>"
 */
class UdpLanDiscovery(
    private val deviceName: () -> String,
    private val localIp: () -> String,
    private val chatPort: Int = 9090,
    private val discoveryPort: Int = 8889,
) {
    /**
     * The SupervisorJob keeps a failure in one loop from cancelling the other loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var socket: DatagramSocket? = null
    private var broadcastJob: Job? = null
    private var listenJob: Job? = null
    private var isRunning = false

    /**
     * Keyed by advertised IP. Entries are removed only by stop, so a peer that goes silent stays
     * listed until then.
     */
    private val peerMap = ConcurrentHashMap<String, DiscoveredPeer>()

    private val _peers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    val peers: StateFlow<List<DiscoveredPeer>> = _peers.asStateFlow()

    fun start() {
        if (isRunning) {
            return
        }
        isRunning = true
        MeshLog.i("UDP discovery: start on port $discoveryPort")
        try {
            // The socket is created unbound so reuseAddress can be set before bind, since it has
            // no effect once bound.
            socket = DatagramSocket(null)
            socket!!.apply {
                reuseAddress = true
                broadcast = true
                // The 3 s timeout makes receive return periodically, so the listen loop can
                // recheck isRunning.
                soTimeout = 3000
                bind(InetSocketAddress(discoveryPort))
            }
        } catch (e: Exception) {
            // State is rolled back here, so a later start can try again.
            MeshLog.e("UDP discovery: bind failed", e)
            socket?.close()
            socket = null
            isRunning = false
            return
        }
        // Both loops start only after the bind has succeeded.
        listenJob = scope.launch { listenLoop() }
        broadcastJob = scope.launch { broadcastLoop() }
    }

    fun stop() {
        isRunning = false
        listenJob?.cancel()
        broadcastJob?.cancel()
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        peerMap.clear()
        _peers.value = emptyList()
        MeshLog.i("UDP discovery: stop")
    }

    private suspend fun broadcastLoop() {
        while (scope.isActive && isRunning) {
            try {
                val ip = localIp()
                if (NetworkInfo.isUsableLanIp(ip)) {
                    val msg = "BELDALOR|${deviceName()}|$ip|$chatPort"
                    // The destination is the global broadcast address unless the
                    // beldalor.broadcastAddress system property overrides it.
                    val packet =
                        DatagramPacket(
                            msg.toByteArray(Charsets.UTF_8),
                            msg.toByteArray(Charsets.UTF_8).size,
                            InetAddress.getByName(System.getProperty("beldalor.broadcastAddress", "255.255.255.255")),
                            discoveryPort,
                        )
                    withContext(Dispatchers.IO) { socket?.send(packet) }
                    MeshLog.d("UDP discovery: beacon $msg")
                }
            } catch (e: Exception) {
                MeshLog.w("UDP discovery: broadcast error", e)
            }
            // A beacon goes out every 2 s, and send errors do not end the loop.
            delay(2000)
        }
    }

    private suspend fun listenLoop() {
        // Datagrams longer than 512 bytes are cut to this size.
        val buf = ByteArray(512)
        while (scope.isActive && isRunning) {
            try {
                // A fresh packet each pass resets its length to the full buffer size.
                val packet = DatagramPacket(buf, buf.size)
                withContext(Dispatchers.IO) { socket?.receive(packet) }
                val msg = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val senderIp = packet.address?.hostAddress ?: continue
                handlePacket(msg, senderIp)
            } catch (_: SocketTimeoutException) {
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancel ends the loop. Other errors are logged only
                // while running, which keeps the close in stop quiet.
                throw e
            } catch (e: Exception) {
                if (isRunning) {
                    MeshLog.w("UDP discovery: listen error", e)
                }
            }
        }
    }

    private fun handlePacket(
        msg: String,
        senderIp: String,
    ) {
        val parts = msg.split("|")
        if (parts.size != 4 || parts[0] != "BELDALOR") {
            return
        }
        val name = parts[1]
        val ip = parts[2]
        // A non-numeric port falls back to our own chatPort.
        val port = parts[3].toIntOrNull() ?: chatPort
        // Ignore our own beacons
        if (ip == localIp() || senderIp == localIp()) {
            return
        }
        val peer = DiscoveredPeer(name, ip, port)
        peerMap[ip] = peer
        // The sorted list is rebuilt on every beacon, even when the peer is unchanged.
        _peers.value = peerMap.values.sortedBy { it.name }
        MeshLog.i("UDP discovery: peer $name at $ip:$port")
    }
}
