package com.beldalor.network

/**
 * A peer seen on the network, with its address, port and last-seen time.
 */
data class DiscoveredPeer(
    val name: String,
    val ipAddress: String,
    val port: Int,
    val lastSeen: Long = System.currentTimeMillis()
)
