package com.beldalor.network

import com.beldalor.data.db.ContactEntity
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress

/**
 * Automatic routing: Tor when enabled and the contact has an onion address, otherwise direct WiFi on a trusted LAN.
 */
object NetworkRouteManager {
    /** LAN is trusted only on the contact's saved network, or on any network when none is saved. */
    fun lanTrustedOnCurrentNetwork(contact: ContactEntity, currentNetworkId: String?): Boolean {
        if (!ContactEndpoint.hasUsableLan(contact)) return false
        // An unknown current network is never trusted, even when the contact has no saved network.
        if (currentNetworkId == null) return false
        // With no saved network, any current network counts; otherwise the ids must match exactly.
        val savedNetwork = contact.lanNetworkId ?: return true
        return savedNetwork == currentNetworkId
    }

    /**
     * Returns at most one endpoint; the list is empty when neither Tor nor a trusted, reachable
     * LAN applies.
     */
    fun resolveAll(
        contact: ContactEntity,
        torEnabled: Boolean,
        wifiAvailable: Boolean,
        currentNetworkId: String?,
        localLanIp: String? = null
    ): List<ResolvedEndpoint> {
        val list = mutableListOf<ResolvedEndpoint>()
        val onionEndpoint = OnionAddress.hostAndPort(contact.onionAddress, contact.port)

        // Prefer Tor whenever enabled (even on LAN). LAN is fallback only.
        if (torEnabled && onionEndpoint != null) {
            val (onionHost, onionPort) = onionEndpoint
            list.add(ResolvedEndpoint(OnionAddress.socksHostname(onionHost), onionPort, true, "Tor"))
            // Returning here means a usable Tor route always excludes the LAN endpoint.
            return list
        }

        val lanDirect = wifiAvailable &&
            lanTrustedOnCurrentNetwork(contact, currentNetworkId) &&
            ContactEndpoint.hasUsableLan(contact) &&
            NetworkInfo.isLanDirectlyReachable(contact.ipAddress, localLanIp, contact.lanNetworkId, currentNetworkId)
        if (lanDirect) {
            list.add(ResolvedEndpoint(contact.ipAddress, contact.port, false, "WiFi"))
        }

        return list.distinctBy { "${it.host}:${it.port}:${it.viaTor}" }
    }

    fun shouldPreferTorReachability(wifiAvailable: Boolean): Boolean {
        return !wifiAvailable
    }
}
