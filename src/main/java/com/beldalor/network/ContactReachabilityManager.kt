/*
 * Tracks whether each contact can be reached over the local network or through Tor and publishes a
 * per-contact status map as a StateFlow. start launches two loops on an IO scope: one probes
 * contacts one at a time, the other republishes state every five seconds. Probes and open-session
 * reports only write timestamps into shared concurrent maps. publishState turns those stamps into
 * reachable flags using grace windows, so a contact stays reachable for a while after its last
 * success. onNetworkChanged and stop reset parts of that shared state, and the loops exit once
 * running is false.
 */
package com.beldalor.network

import android.content.Context
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.db.ContactEntity
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Cyklicznie sprawdza osiągalność kontaktów: WiFi (TCP) i Tor (SOCKS + .onion). */
class ContactReachabilityManager(
    private val appContext: Context,
    private val contactsProvider: suspend () -> List<ContactEntity>,
    private val torEnabled: () -> Boolean,
    private val wifiAvailable: () -> Boolean,
    private val torProxy: () -> SocksProxy?,
    private val torReady: () -> Boolean,
    private val activeChatContactId: () -> Long,
    private val transportConnected: () -> Boolean,
    private val connectedContactId: () -> Long?,
    private val connectedViaTor: () -> Boolean,
    private val lanPresenceOnline: (Long) -> Boolean,
    private val lanPresenceLastSeen: (Long) -> Long?,
    private val wifiNetworkId: () -> String? = { null },
    private val localLanIp: () -> String = { NetworkInfo.localIpAddress(appContext) },
    private val verifyLanPeer: suspend (String, Int, String) -> Boolean = { ip, port, expectedFp ->
        PeerLanProbe.verify(ip, port, expectedFp)
    },
    internal val bindTcpSocket: (Socket) -> Unit = { },
    private val onStaleLanSession: suspend (contactId: Long) -> Unit = { },
    private val isAppForeground: () -> Boolean = { true },
    private val isCharging: () -> Boolean = { false },
    private val isAutomationHold: () -> Boolean = { false },
    private val isTransferLocked: () -> Boolean = { false },
    private val isCallActive: () -> Boolean = { false },
    private val hasPendingOutbox: suspend (contactId: Long) -> Boolean = { false },
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Probe and refresh job handles are kept only so stop can cancel them; the scope itself stays
    // alive, so start can relaunch.
    private var probeJob: Job? = null
    private var refreshJob: Job? = null
    private var running = false

    // Per-contact time of the last WiFi probe attempt, used to space probes; a missing entry means
    // never probed.
    private val lastWifiProbeMs = ConcurrentHashMap<Long, Long>()
    private val lastTorProbeMs = ConcurrentHashMap<Long, Long>()
    // Per-contact time of the last WiFi or Tor success; publishState derives reachability and
    // lastSeen from these.
    private val lastWifiReachableMs = ConcurrentHashMap<Long, Long>()
    private val lastTorReachableMs = ConcurrentHashMap<Long, Long>()
    // True while a Tor probe for the contact runs; it keeps a second Tor probe from starting and
    // shows the contact as probing.
    private val torProbeInFlight = ConcurrentHashMap<Long, Boolean>()
    // Counts Tor failures in a row; only after TOR_FAILURES_BEFORE_UNREACHABLE of them is the Tor
    // success stamp dropped.
    private val torConsecutiveFailures = ConcurrentHashMap<Long, Int>()
    private val torBackoff = TorProbeBackoff()

    private val _reachability = MutableStateFlow<Map<Long, ContactReachability>>(emptyMap())
    val reachability: StateFlow<Map<Long, ContactReachability>> = _reachability.asStateFlow()

    fun start() {
        // A second start while running is a no-op, so the loops are never duplicated.
        if (running) return
        running = true
        scope.launch { publishState() }
        probeJob = scope.launch { probeLoop() }
        refreshJob = scope.launch { refreshLoop() }
        MeshLog.i("Reachability: monitoring started")
    }

    fun stop() {
        running = false
        probeJob?.cancel()
        refreshJob?.cancel()
        // Only the Tor bookkeeping is reset here; the reachable stamps remain, so a later start
        // keeps showing contacts until their grace windows expire.
        torProbeInFlight.clear()
        torConsecutiveFailures.clear()
        torBackoff.clear()
        MeshLog.i("Reachability: monitoring stopped")
    }

    /** Zmiana sieci: kasuje stan sond LAN, by kolejny cykl sprawdził od nowa. */
    fun onNetworkChanged(wifiUp: Boolean) {
        // With both WiFi maps cleared, shouldProbeWifi is true on the next cycle and the WiFi
        // probe stamps no longer count toward reachability.
        lastWifiReachableMs.clear()
        lastWifiProbeMs.clear()
        if (!wifiUp) {
            MeshLog.i("Reachability: WiFi utracone — czyszczenie stanu LAN")
        } else {
            MeshLog.i("Reachability: zmiana sieci WiFi (${wifiNetworkId()})")
        }
    }

    /** An open session to the contact is fresh reachability on its transport, as in probeContact. */
    fun reportLinkConnected(contactId: Long) {
        // The transport is chosen from connectedViaTor at call time, so the same session marks Tor
        // or WiFi, never both.
        val stamps = if (connectedViaTor()) lastTorReachableMs else lastWifiReachableMs
        stamps[contactId] = System.currentTimeMillis()
        scope.launch { publishState() }
    }

    // Each cycle walks the contacts in order with a 2 s gap, then pauses 5 s; for example three
    // contacts take at least 3×2+5 = 11 s plus probe time. An empty list is rechecked every 15 s.
    private suspend fun probeLoop() {
        while (scope.coroutineContext.isActive && running) {
            val contacts = contactsProvider()
            if (contacts.isEmpty()) {
                delay(15_000L)
                continue
            }

            for (c in contacts) {
                if (!scope.coroutineContext.isActive || !running) break
                probeContact(c)
                delay(PROBE_STAGGER_MS)
            }
            delay(CYCLE_PAUSE_MS)
        }
    }

    // Runs independently of the probe loop so grace windows expire in the published map even while
    // a long Tor probe blocks probing.
    private suspend fun refreshLoop() {
        while (scope.coroutineContext.isActive && running) {
            publishState()
            delay(5_000L)
        }
    }

    private suspend fun probeContact(contact: ContactEntity) {
        // During a transfer or call no probing is done at all, not even the active-session refresh
        // below.
        if (isTransferLocked() || isCallActive()) return
        val now = System.currentTimeMillis()

        val activeId = connectedContactId()
        val active = transportConnected() && activeId == contact.id
        // A live session to this contact counts as a fresh success on its transport and skips
        // network probes; a Tor session also clears the failure streak.
        if (active) {
            if (connectedViaTor()) {
                lastTorReachableMs[contact.id] = now
                torConsecutiveFailures.remove(contact.id)
            } else {
                lastWifiReachableMs[contact.id] = now
            }
            publishState()
            return
        }

        val torOn = torEnabled()
        val onionEndpoint = OnionAddress.hostAndPort(contact.onionAddress, contact.port)
        val networkId = wifiNetworkId()
        val lanEligible = canProbeLan(contact, networkId)
        val torUsable = torOn && onionEndpoint != null
        // When torWorks is true the WiFi probe below is skipped, so LAN probing happens only while
        // Tor is off or unusable and the route manager does not prefer Tor.
        val torWorks = torOn && torUsable || NetworkRouteManager.shouldPreferTorReachability(wifiAvailable())

        if (torOn && onionEndpoint == null) {
            MeshLog.i("Reachability: ${contact.name} — brak .onion w kontakcie (zeskanuj QR ponownie)")
        }

        // Only decides whether the interim state marks this contact as being checked on LAN; it
        // mirrors the WiFi probe condition apart from the interval check.
        val wifiStatusNow = lanEligible && wifiAvailable() && !torWorks

        publishState(
            probingContactId = contact.id.takeIf { wifiStatusNow },
            torProbingContactId = null,
        )

        // WiFi and Tor probes run in parallel inside this scope, and awaitAll makes the final
        // publishState see both results.
        coroutineScope {
            val jobs = mutableListOf<Deferred<Unit>>()
            if (wifiAvailable() && lanEligible && !torWorks && shouldProbeWifi(contact.id, now)) {
                jobs += async { probeWifiStep(this@ContactReachabilityManager, contact, now) }
            }
            // The branches are exclusive: a pending outbox suppresses the Tor probe, and the
            // not-ready and no-proxy messages are logged only when no probe was started.
            if (torUsable && hasPendingOutbox(contact.id)) {
                MeshLog.i("Reachability: ${contact.name} — skip Tor probe (pending outbox)")
            } else if (torUsable && shouldProbeTor(contact.id, now) && torProbeInFlight[contact.id] != true) {
                jobs += async { probeTorStep(this@ContactReachabilityManager, contact, now, onionEndpoint) }
            } else if (torUsable && !torReady()) {
                MeshLog.i("Reachability: ${contact.name} — Tor SOCKS jeszcze niedostępny")
            } else if (torUsable && torProxy() == null) {
                MeshLog.i("Reachability: ${contact.name} — brak proxy Tor")
            }
            jobs.awaitAll()
        }
        publishState()
    }

    // Requires a usable LAN endpoint and a peer IP that NetworkInfo deems directly reachable from
    // the local IP and WiFi network id.
    private fun canProbeLan(contact: ContactEntity, networkId: String?): Boolean {
        if (!ContactEndpoint.hasUsableLan(contact)) return false
        return NetworkInfo.isLanDirectlyReachable(
            contact.ipAddress,
            localLanIp(),
            contact.lanNetworkId,
            networkId,
        )
    }

    // The eligibility check is repeated because the network may have changed since probeContact
    // ran.
    internal suspend fun probeWifi(contact: ContactEntity, now: Long) {
        val peerIp = contact.ipAddress
        val networkId = wifiNetworkId()
        if (!canProbeLan(contact, networkId)) return
        val expectedFp = contact.publicKey?.let { PublicKeyCodec.fingerprint(it) }

        // With a known public key the peer must prove its fingerprint; without one an accepted TCP
        // connection is enough.
        val ok = if (expectedFp != null) {
            verifyLanPeer(peerIp, contact.port, expectedFp)
        } else {
            tcpReachable(peerIp, contact.port, proxy = null, timeoutMs = WIFI_TIMEOUT_MS)
        }
        lastWifiProbeMs[contact.id] = now
        if (ok) {
            lastWifiReachableMs[contact.id] = now
            MeshLog.i("Reachability: ${contact.name} reachable via WiFi (zweryfikowany)")
        } else {
            // Unlike Tor, a single LAN failure drops the success stamp at once. The fingerprint
            // message is logged only when there was no earlier stamp to drop.
            val hadReachable = lastWifiReachableMs.remove(contact.id) != null
            if (hadReachable) {
                MeshLog.i("Reachability: ${contact.name} — WiFi niedostępny")
            } else if (expectedFp != null) {
                MeshLog.i("Reachability: ${contact.name} — IP $peerIp nie należy do kontaktu (odcisk)")
            }
            // If the failing contact holds the current non-Tor session, that session is reported
            // as stale through onStaleLanSession.
            if (transportConnected() && connectedContactId() == contact.id && !connectedViaTor()) {
                onStaleLanSession(contact.id)
            }
        }
    }

    internal suspend fun probeTor(
        contact: ContactEntity,
        now: Long,
        endpoint: Pair<String, Int>,
    ) {
        val (host, port) = endpoint
        val proxy = torProxy()
        // Returning here leaves lastTorProbeMs unchanged, so shouldProbeTor stays true and the
        // probe is retried on the next cycle.
        if (!torReady() || proxy == null) return
        torProbeInFlight[contact.id] = true
        publishState(torProbingContactId = contact.id)
        try {
            MeshLog.i("Reachability: probing ${contact.name} via Tor $host:$port …")
            val timeoutMs = effectiveTorTimeoutMs()
            val ok = tcpReachable(host, port, proxy, timeoutMs)
            lastTorProbeMs[contact.id] = now
            if (ok) {
                torBackoff.onSuccess(contact.id)
                torConsecutiveFailures.remove(contact.id)
                lastTorReachableMs[contact.id] = now
                MeshLog.i("Reachability: ${contact.name} reachable via Tor")
            } else {
                torBackoff.onFailure(contact.id)
                // merge returns the new count: the first failure gives 1 and the contact keeps its
                // green state; the second gives 2, which reaches the threshold and removes the
                // stamp.
                val failures = torConsecutiveFailures.merge(contact.id, 1) { old, _ -> old + 1 } ?: 1
                // Pojedynczy timeout nie kasuje „zielonego”; dopiero kolejne niepowodzenia z rzędu.
                if (failures >= TOR_FAILURES_BEFORE_UNREACHABLE) {
                    lastTorReachableMs.remove(contact.id)
                }
                MeshLog.i(
                    "Reachability: ${contact.name} unreachable via Tor (timeout ${timeoutMs / 1000}s, " +
                        "failures=$failures, next in ${torBackoff.intervalMs(contact.id, torProbeBaseMs()) / 1000}s)",
                )
            }
        } finally {
            // Cleared in finally so a thrown error or cancellation cannot leave the contact stuck
            // as in flight.
            torProbeInFlight[contact.id] = false
            publishState()
        }
    }

    private fun shouldProbeWifi(contactId: Long, now: Long): Boolean {
        val last = lastWifiProbeMs[contactId] ?: 0L
        // For example, a last probe at 100 000 ms and now at 115 000 ms gives 15 s, which is under
        // the 20 s interval, so the probe is skipped.
        return last == 0L || now - last >= WIFI_PROBE_INTERVAL_MS
    }

    private fun shouldProbeTor(contactId: Long, now: Long): Boolean {
        val last = lastTorProbeMs[contactId] ?: 0L
        // The backoff object scales the base interval per contact, so repeated failures can
        // stretch the wait beyond the base.
        val interval = torBackoff.intervalMs(contactId, torProbeBaseMs())
        return last == 0L || now - last >= interval
    }

    private fun torProbeBaseMs(): Long {
        // Automation hold takes precedence over foreground state: 75 s; otherwise background 300
        // s, foreground while charging 75 s, foreground on battery 120 s.
        if (isAutomationHold()) return TOR_PROBE_INTERVAL_ACTIVE_MS
        return when {
            !isAppForeground() -> TOR_PROBE_INTERVAL_BACKGROUND_MS
            isCharging() -> TOR_PROBE_INTERVAL_FOREGROUND_MS
            else -> TOR_PROBE_INTERVAL_FOREGROUND_BATTERY_MS
        }
    }

    private fun effectiveTorTimeoutMs(): Int =
        if (isAutomationHold()) TOR_TIMEOUT_ACTIVE_MS else TOR_TIMEOUT_MS

    // Success means only that a connection was established; the socket is closed immediately and
    // nothing is exchanged. Any exception yields false, and only proxied failures are logged.
    private suspend fun tcpReachable(
        host: String,
        port: Int,
        proxy: SocksProxy?,
        timeoutMs: Int,
    ): Boolean = withContext(Dispatchers.IO) {
        var socket: Socket? = null
        try {
            val sock = if (proxy != null) {
                Socks5Connector.connect(proxy, host, port, timeoutMs).apply { soTimeout = timeoutMs }
            } else {
                Socket().apply {
                    // The bind hook runs before connect and only on direct sockets; Tor
                    // connections are made by Socks5Connector.
                    bindTcpSocket(this)
                    connect(InetSocketAddress(host, port), timeoutMs)
                    soTimeout = timeoutMs
                }
            }
            socket = sock
            true
        } catch (e: Exception) {
            if (proxy != null) {
                MeshLog.w("Reachability: Tor probe $host:$port failed — ${e.message}")
            }
            false
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    // Rebuilds the whole map from the contact list on each call, so contacts no longer returned by
    // the provider disappear from the published state.
    private suspend fun publishState(
        probingContactId: Long? = null,
        torProbingContactId: Long? = null,
    ) {
        val contacts = contactsProvider()
        val now = System.currentTimeMillis()
        val transport = transportConnected()
        val activeContact = connectedContactId()
        val torGlobal = torEnabled()
        val networkId = wifiNetworkId()

        val next = mutableMapOf<Long, ContactReachability>()
        val previous = _reachability.value
        for (c in contacts) {
            val wifiRecent = lastWifiReachableMs[c.id] ?: 0L
            val torRecent = lastTorReachableMs[c.id] ?: 0L
            val wifiPresenceRecent = lanPresenceLastSeen(c.id) ?: 0L
            // When LAN is not trusted on the current network, the WiFi probe and presence stamps
            // are ignored for both lastSeen and viaWifi.
            val lanTrusted = NetworkRouteManager.lanTrustedOnCurrentNetwork(c, networkId)
            val lastSeen = maxOf(
                if (lanTrusted) wifiRecent else 0L,
                torRecent,
                if (lanTrusted) wifiPresenceRecent else 0L,
            ).takeIf { it > 0L }

            val torReachableGraceMs = torReachableGraceMs(c.id)
            val viaWifiProbe =
                lanTrusted && wifiRecent > 0L && now - wifiRecent <= WIFI_REACHABLE_GRACE_MS
            val viaTorProbe = torRecent > 0L && now - torRecent <= torReachableGraceMs
            val viaWifiPresence = lanTrusted && wifiAvailable() &&
                lanPresenceOnline(c.id) &&
                wifiPresenceRecent > 0L &&
                now - wifiPresenceRecent <= PRESENCE_TIMEOUT_MS
            val active = transport && activeContact == c.id
            val viaTorActive = active && connectedViaTor()

            val viaWifi = wifiAvailable() && lanTrusted && (viaWifiProbe || viaWifiPresence)
            val viaTor = viaTorProbe || viaTorActive
            val probingThis = probingContactId == c.id || torProbingContactId == c.id ||
                torProbeInFlight[c.id] == true
            // Stickiness: a contact that was reachable stays reachable while a probe of it is
            // underway, even if all its stamps have expired.
            val sticky = previous[c.id]?.isReachable == true
            val isReachable = viaWifi || viaTor || (sticky && probingThis)
            val hasKey = c.publicKey?.let { PublicKeyCodec.isValid(it) } == true
            val canUseTor = ContactEndpoint.canUseTor(c)
            val needsOnionRescan = torGlobal && !canUseTor
            // Hint priority: a missing onion address, then a Tor probe, then a LAN check, then Tor
            // still starting; otherwise there is no hint.
            val statusHint = when {
                needsOnionRescan ->
                    appContext.getString(com.beldalor.R.string.reachability_no_onion_rescan)
                torProbingContactId == c.id || torProbeInFlight[c.id] == true ->
                    appContext.getString(com.beldalor.R.string.reachability_connecting_tor)
                probingContactId == c.id ->
                    appContext.getString(com.beldalor.R.string.reachability_checking)
                torGlobal && canUseTor && !torReady() ->
                    appContext.getString(com.beldalor.R.string.reachability_tor_starting)
                else -> null
            }
            next[c.id] = ContactReachability(
                contactId = c.id,
                isReachable = isReachable,
                lastSeenMs = lastSeen,
                viaWifi = viaWifi,
                viaTor = viaTor,
                isEncryptedCapable = hasKey,
                isEncryptedActive = isReachable && hasKey,
                isActiveSession = active,
                isProbing = probingThis,
                needsOnionRescan = needsOnionRescan,
                statusHint = statusHint,
            )
        }
        _reachability.value = next
    }

    // Success stays valid for one probe interval plus the timeout plus a 60 s margin, with a
    // minimum of 180 s. For example, an interval of 120 s and a timeout of 45 s give 225 s, while
    // 75 s and 45 s give exactly the 180 s minimum.
    private fun torReachableGraceMs(contactId: Long): Long {
        val probeInterval = torBackoff.intervalMs(contactId, torProbeBaseMs())
        val timeout = effectiveTorTimeoutMs()
        return (probeInterval + timeout + TOR_REACHABLE_MARGIN_MS)
            .coerceAtLeast(TOR_REACHABLE_MIN_GRACE_MS)
    }

    companion object {
        private const val CYCLE_PAUSE_MS = 5_000L
        private const val PRESENCE_TIMEOUT_MS = 90_000L
        private const val PROBE_STAGGER_MS = 2_000L
        /**
         * Number of Tor failures in a row before the Tor success stamp is discarded.
         */
        private const val TOR_FAILURES_BEFORE_UNREACHABLE = 2
        private const val TOR_PROBE_INTERVAL_ACTIVE_MS = 75_000L
        private const val TOR_PROBE_INTERVAL_BACKGROUND_MS = 300_000L
        private const val TOR_PROBE_INTERVAL_FOREGROUND_BATTERY_MS = 120_000L
        private const val TOR_PROBE_INTERVAL_FOREGROUND_MS = 75_000L
        private const val TOR_REACHABLE_MARGIN_MS = 60_000L
        private const val TOR_REACHABLE_MIN_GRACE_MS = 180_000L
        /**
         * Timeouts are in milliseconds as Int because Socket connect and soTimeout take Int.
         */
        private const val TOR_TIMEOUT_ACTIVE_MS = 120_000
        private const val TOR_TIMEOUT_MS = 45_000
        private const val WIFI_PROBE_INTERVAL_MS = 20_000L
        /**
         * WiFi success counts for 120 s, so with 20 s probing several LAN failures could occur
         * before expiry, but any failure removes the stamp directly.
         */
        private const val WIFI_REACHABLE_GRACE_MS = 120_000L
        private const val WIFI_TIMEOUT_MS = 6_000
    }
}
