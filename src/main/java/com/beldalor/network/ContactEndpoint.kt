/*
 * Decides whether a contact's stored address is LAN, onion or Tor-hinted. resolveAll leaves route
 * choice to NetworkRouteManager, and resolve keeps only the first endpoint it returns.
 */
package com.beldalor.network

import com.beldalor.data.db.ContactEntity
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress

object ContactEndpoint {

    /**
     * Onion hosts never count as LAN, even if the LAN check accepts them.
     */
    fun hasUsableLan(contact: ContactEntity): Boolean =
        NetworkInfo.isUsableLanIp(contact.ipAddress) && !OnionAddress.isOnionHost(contact.ipAddress)

    /**
     * A "tor:" lanHint prefix marks the contact Tor-only even for an ordinary ipAddress; a null
     * hint counts as false.
     */
    fun isTorOnlyContact(contact: ContactEntity): Boolean =
        OnionAddress.isOnionHost(contact.ipAddress) ||
            contact.lanHint?.startsWith("tor:") == true

    fun resolveAll(
        contact: ContactEntity,
        torEnabled: Boolean,
        wifiAvailable: Boolean,
        currentNetworkId: String? = null,
        localLanIp: String? = null
    ): List<ResolvedEndpoint> =
        NetworkRouteManager.resolveAll(
            contact = contact,
            torEnabled = torEnabled,
            wifiAvailable = wifiAvailable,
            currentNetworkId = currentNetworkId,
            localLanIp = localLanIp
        )

    /**
     * If resolveAll returns an empty list, this builds an endpoint from ipAddress and port with
     * false and "LAN".
     */
    fun resolve(
        contact: ContactEntity,
        torEnabled: Boolean,
        wifiAvailable: Boolean = false,
        currentNetworkId: String? = null,
        localLanIp: String? = null
    ): ResolvedEndpoint =
        resolveAll(contact, torEnabled, wifiAvailable, currentNetworkId, localLanIp).firstOrNull()
            ?: ResolvedEndpoint(contact.ipAddress, contact.port, false, "LAN")

    /**
     * Unlike isTorOnlyContact, this is also true when OnionAddress.hostAndPort accepts
     * onionAddress with the port.
     */
    fun canUseTor(contact: ContactEntity): Boolean =
        OnionAddress.hostAndPort(contact.onionAddress, contact.port) != null ||
            OnionAddress.isOnionHost(contact.ipAddress) ||
            contact.lanHint?.startsWith("tor:") == true
}
