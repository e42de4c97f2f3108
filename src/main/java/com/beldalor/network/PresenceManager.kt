/*
 * Tracks which contacts are reachable on the local network by trading small text datagrams over
 * UDP on a port two above the TCP port. start binds one socket and launches three coroutines on a
 * shared IO scope: a listener that parses incoming PING and PONG packets, a pinger that unicasts
 * to LAN contacts or broadcasts, and a refresher. Each accepted packet stamps a last-seen time per
 * contact id, and refreshPresence turns those stamps into the published presence map. stop cancels
 * all three loops and closes the socket.
 */
package com.beldalor.network

import com.beldalor.data.db.ContactEntity
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress
import com.beldalor.util.peerHostsMatch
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
 * The callbacks are read again on each use, so a changed IP, port, name or contact list takes
 * effect on the next ping or packet without a restart.
 */
class PresenceManager(
    private val deviceName: () -> String,
    private val localIp: () -> String,
    private val tcpPort: () -> Int,
    private val contactsProvider: suspend () -> List<ContactEntity>,
    private val bindDatagramSocket: (DatagramSocket) -> Unit = {},
    private val onLanLearned: suspend (Long, String, Int) -> Unit = { _, _, _ -> },
    private val torOnlyContactForPeer: suspend (String) -> ContactEntity? = { _ -> null },
    private val pingIntervalMs: () -> Long = { PING_INTERVAL_FOREGROUND_MS }
) {
    // For example, TCP port 8080 maps to UDP 8082, while 65534 is clamped to 65535 and 100 is
    // raised to 1024.
    companion object {
        const val ONLINE_TIMEOUT_MS = 30_000L
        const val PING_INTERVAL_FOREGROUND_MS = 10_000L
        const val PING_INTERVAL_BACKGROUND_MS = 45_000L

        /** UDP presence runs on TCP port + 2. */
        fun presencePortForTcp(tcpPort: Int): Int =
            (tcpPort + 2).coerceIn(1024, 65535)
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var socket: DatagramSocket? = null
    private var listenJob: Job? = null
    private var pingJob: Job? = null
    private var refreshJob: Job? = null

    // Written by the listener and read by the refresher on different IO threads, hence the
    // concurrent map; entries are never removed.
    private val lastSeenByContactId = ConcurrentHashMap<Long, Long>()
    private val _presence = MutableStateFlow<Map<Long, ContactPresence>>(emptyMap())
    val presence: StateFlow<Map<Long, ContactPresence>> = _presence.asStateFlow()

    // Plain flag that makes a second start a no-op and lets each loop exit after stop.
    private var isRunning = false

    fun start() {
        if (isRunning) return
        isRunning = true

        val port = presencePortForTcp(tcpPort())
        try {
            // Created unbound so reuseAddress can be set before bind; the 3 s timeout wakes
            // receive regularly so the loop can recheck its condition.
            socket = DatagramSocket(null)
            socket!!.apply {
                reuseAddress = true
                broadcast = true
                soTimeout = 3000
                bind(InetSocketAddress(port))
            }
            // Any failure here, including from the hook, closes the socket and resets isRunning so
            // start can be retried.
            bindDatagramSocket(socket!!)
        } catch (e: Exception) {
            MeshLog.e("Presence: bind failed on $port", e)
            socket?.close()
            socket = null
            isRunning = false
            return
        }

        MeshLog.i("Presence: listening on UDP $port")

        listenJob = scope.launch {
            listenLoop()
        }
        pingJob = scope.launch {
            pingLoop()
        }
        refreshJob = scope.launch {
            refreshLoop()
        }
    }

    fun stop() {
        isRunning = false
        listenJob?.cancel()
        pingJob?.cancel()
        refreshJob?.cancel()
        // Closing the socket also makes a blocked receive throw, which ends the listener.
        try {
            socket?.close()
        } catch (_: Exception) { }
        socket = null
        MeshLog.i("Presence: stopped")
    }

    fun isContactOnline(contactId: Long): Boolean {
        return _presence.value[contactId]?.isOnline == true
    }

    private suspend fun listenLoop() {
        // One 512-byte buffer is reused, so longer datagrams are cut short, and each message is
        // decoded before the next receive overwrites it.
        val buffer = ByteArray(512)
        while (scope.isActive && isRunning) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                withContext(Dispatchers.IO) {
                    socket?.receive(packet)
                }
                val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Packets without a sender address are skipped.
                val senderIp = packet.address?.hostAddress ?: continue
                handlePacket(message, senderIp, packet.address, packet.port)
            } catch (_: SocketTimeoutException) {
                // expected
            } catch (e: CancellationException) {
                // Rethrown so cancelling listenJob really stops the loop instead of being logged
                // and ignored.
                throw e
            } catch (e: Exception) {
                // Errors after stop are expected from the closed socket and are not logged.
                if (isRunning) {
                    MeshLog.w("Presence: listen error", e)
                }
            }
        }
    }

    private suspend fun pingLoop() {
        while (scope.isActive && isRunning) {
            try {
                val contacts = contactsProvider()
                val ip = localIp()
                // Nothing is sent while our own IP is not a usable LAN address.
                if (NetworkInfo.isUsableLanIp(ip)) {
                    var sentBroadcast = false
                    // Example: with one contact at a LAN address on port 9000 and one onion
                    // contact, the first gets a unicast ping on 9002 and the second triggers a
                    // single broadcast; further non-LAN contacts add no more broadcasts.
                    for (contact in contacts) {
                        if (NetworkInfo.isUsableLanIp(contact.ipAddress) &&
                            !OnionAddress.isOnionHost(contact.ipAddress)
                        ) {
                            sendPing(contact.ipAddress, presencePortForTcp(contact.port))
                        } else if (!sentBroadcast) {
                            // The broadcast targets our own presence port, so it reaches only
                            // peers using the same TCP port; the address can be overridden by a
                            // system property.
                            sendPing(System.getProperty("beldalor.broadcastAddress", "255.255.255.255"), presencePortForTcp(tcpPort()))
                            sentBroadcast = true
                        }
                    }
                    // With no contacts we still broadcast so peers can learn of us.
                    if (contacts.isEmpty()) {
                        sendPing(System.getProperty("beldalor.broadcastAddress", "255.255.255.255"), presencePortForTcp(tcpPort()))
                    }
                }
            } catch (e: Exception) {
                MeshLog.w("Presence: ping error", e)
            }
            // The interval is read each cycle, so switching between foreground and background
            // rates applies from the next ping.
            delay(pingIntervalMs())
        }
    }

    private suspend fun refreshLoop() {
        while (scope.isActive && isRunning) {
            refreshPresence()
            // Periodic refresh lets contacts go offline after the timeout even when no packets
            // arrive.
            delay(5_000L)
        }
    }

    private suspend fun handlePacket(
        message: String,
        senderIp: String,
        senderAddress: InetAddress,
        senderPort: Int
    ) {
        // Expected format is MPPR|type|name|ip|port; a name containing a pipe shifts the later
        // fields, and extra fields are ignored.
        val parts = message.split("|")
        if (parts.size < 5 || parts[0] != "MPPR") return
        val type = parts[1]
        if (type != "PING" && type != "PONG") return

        val peerName = parts[2]
        val peerIp = parts[3]
        // A missing or non-numeric port falls back to our own TCP port.
        val peerTcpPort = parts.getOrNull(4)?.toIntOrNull() ?: tcpPort()

        // Drops our own broadcasts echoed back, recognised by the advertised IP equalling ours.
        if (peerIp == localIp()) return

        val now = System.currentTimeMillis()
        val contacts = contactsProvider()
        // A contact matches by the sender's address, by the advertised IP, or by name, the name
        // only when the advertised IP is a usable LAN address; several contacts may match.
        var matched = contacts.filter { contact ->
            peerHostsMatch(senderIp, senderIp, contact.ipAddress) ||
                peerHostsMatch(peerIp, peerIp, contact.ipAddress) ||
                (NetworkInfo.isUsableLanIp(peerIp) &&
                    contact.name.equals(peerName, ignoreCase = true))
        }
        // Only consulted when nothing matched and the peer advertised a LAN address.
        if (matched.isEmpty() && NetworkInfo.isUsableLanIp(peerIp)) {
            torOnlyContactForPeer(peerName)?.let { matched = listOf(it) }
        }
        if (matched.isEmpty()) {
            MeshLog.d("Presence: unknown peer $senderIp ($peerIp / $peerName)")
            return
        }

        for (contact in matched) {
            lastSeenByContactId[contact.id] = now
            if (NetworkInfo.isUsableLanIp(peerIp)) {
                // Each matched contact is told the peer's LAN address and port so it can be
                // reached directly.
                onLanLearned(contact.id, peerIp, peerTcpPort)
            }
        }

        // Only PING gets a reply, so two peers never answer each other's PONG in a loop.
        if (type == "PING") {
            sendPong(senderAddress, senderPort)
        }
        refreshPresence()
    }

    private fun sendPing(targetHost: String, targetPort: Int) {
        val payload = buildPayload("PING")
        sendUdp(payload, targetHost, targetPort)
    }

    private fun sendPong(address: InetAddress, targetPort: Int) {
        val payload = buildPayload("PONG")
        val host = address.hostAddress ?: return
        sendUdp(payload, host, targetPort)
    }

    private fun buildPayload(type: String): String {
        val ip = localIp()
        val port = tcpPort()
        return "MPPR|$type|${deviceName()}|$ip|$port"
    }

    private fun sendUdp(payload: String, host: String, port: Int) {
        // Sends are dropped without logging while no socket is bound.
        val sock = socket ?: return
        try {
            val data = payload.toByteArray(Charsets.UTF_8)
            val packet = DatagramPacket(
                data,
                data.size,
                InetAddress.getByName(host),
                port
            )
            sock.send(packet)
        } catch (e: Exception) {
            // Send failures are logged at debug level and otherwise ignored; the next ping cycle
            // retries.
            MeshLog.d("Presence: send to $host:$port failed: ${e.message}")
        }
    }

    private suspend fun refreshPresence() {
        val contacts = contactsProvider()
        val now = System.currentTimeMillis()
        // Only contacts in the current list are published; stamps for removed contacts stay in the
        // map but are not shown.
        val map = contacts.associate { contact ->
            val lastSeen = lastSeenByContactId[contact.id] ?: 0L
            // Example: seen 25 s ago is online, 31 s ago is offline; never seen gives offline with
            // a null last-seen.
            val online = lastSeen > 0L && (now - lastSeen) <= ONLINE_TIMEOUT_MS
            contact.id to ContactPresence(
                contact.id,
                online,
                lastSeen.takeIf { it > 0L }
            )
        }
        _presence.value = map
    }
}
