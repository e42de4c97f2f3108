/*
 * Runs mDNS and UDP broadcast discovery side by side and publishes one combined peer list sorted
 * by name. start first tears down any previous run, reads the port once for both sources, and
 * launches one collector for each source. Any emission from either source triggers merge, which
 * rebuilds the output from both current lists. stop cancels the collectors before it stops the
 * sources, then empties the published list.
 */
package com.beldalor.network

import android.content.Context
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Merged LAN discovery: mDNS + UDP broadcast.
 */
class PeerDiscovery(
    context: Context,
    private val deviceName: () -> String,
    private val localIp: () -> String,
    private val port: () -> Int
) {
    private val appContext = context.applicationContext
    private var mdns: MdnsDiscovery? = null
    private var udp: UdpLanDiscovery? = null
    /**
     * The SupervisorJob keeps one failing collector from cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val collectors = mutableListOf<Job>()

    private val _peers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    val peers: StateFlow<List<DiscoveredPeer>> = _peers.asStateFlow()

    fun start() {
        stop()
        val currentPort = port()
        val currentMdns = MdnsDiscovery(appContext, localIp, currentPort).also { it.start() }
        val currentUdp = UdpLanDiscovery(deviceName, localIp, currentPort).also { it.start() }
        mdns = currentMdns
        udp = currentUdp

        collectors += scope.launch {
            currentMdns.peers.collect { merge() }
        }
        collectors += scope.launch {
            currentUdp.peers.collect { merge() }
        }
        MeshLog.i("PeerDiscovery started (mDNS + UDP) port=$currentPort")
    }

    fun stop() {
        collectors.forEach { it.cancel() }
        collectors.clear()
        mdns?.stop()
        udp?.stop()
        mdns = null
        udp = null
        _peers.value = emptyList()
    }

    /**
     * Only mDNS is asked to rescan; the UDP source is left as it is.
     */
    fun rescan() {
        mdns?.rescan()
        MeshLog.i("PeerDiscovery rescan")
    }

    private fun merge() {
        val byIp = linkedMapOf<String, DiscoveredPeer>()
        mdns?.peers?.value?.forEach { byIp[it.ipAddress] = it }
        // UDP entries are written second, so when both sources report the same IP, the UDP peer
        // replaces the mDNS one.
        udp?.peers?.value?.forEach { byIp[it.ipAddress] = it }
        _peers.value = byIp.values.sortedBy { it.name }
    }
}
