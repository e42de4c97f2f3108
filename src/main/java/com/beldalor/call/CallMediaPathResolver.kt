/*
 * Chooses the media transport for a call from the privacy mode, the video flag, whether the
 * session runs over Tor, and whether the contact's LAN address passes a chain of reachability
 * checks. resolve computes the LAN result first, then picks a CallMediaPath in a fixed priority
 * order.
 */
package com.beldalor.call

import com.beldalor.data.db.ContactEntity
import com.beldalor.network.ContactEndpoint
import com.beldalor.network.NetworkRouteManager
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress

object CallMediaPathResolver {
    /**
     * The checks run in order and the first failing one returns false, so the later network
     * lookups are skipped when Wi-Fi is off or the LAN is not trusted.
     */
    fun hasLanReachable(
        contact: ContactEntity,
        wifiAvailable: Boolean,
        currentNetworkId: String?,
        localLanIp: String?,
    ): Boolean {
        if (!wifiAvailable) return false
        if (!NetworkRouteManager.lanTrustedOnCurrentNetwork(contact, currentNetworkId)) return false
        if (!ContactEndpoint.hasUsableLan(contact)) return false
        if (!NetworkInfo.isLanDirectlyReachable(contact.ipAddress, localLanIp, contact.lanNetworkId, currentNetworkId)) return false
        return !OnionAddress.isOnionHost(contact.ipAddress)
    }

    fun resolve(
        contact: ContactEntity,
        torEnabled: Boolean,
        wifiAvailable: Boolean,
        currentNetworkId: String?,
        localLanIp: String?,
        sessionConnectedViaTor: Boolean,
        privacyMode: CallPrivacyMode = CallPrivacyMode.TOR_MAX,
        withVideo: Boolean = false,
    ): CallMediaPath {
        val hasLan = hasLanReachable(contact, wifiAvailable, currentNetworkId, localLanIp)
        return when (privacyMode) {
            // TOR_MAX yields TOR_TCP whatever the LAN result, video flag or session transport.
            CallPrivacyMode.TOR_MAX -> CallMediaPath.TOR_TCP
            // Video outranks LAN, so a video call with a reachable LAN still gets WEBRTC. Without
            // video, the order is LAN_UDP, then TOR_TCP if the session came over Tor, else WEBRTC.
            CallPrivacyMode.WEBRTC_QUALITY -> when {
                withVideo -> CallMediaPath.WEBRTC
                hasLan -> CallMediaPath.LAN_UDP
                sessionConnectedViaTor -> CallMediaPath.TOR_TCP
                else -> CallMediaPath.WEBRTC
            }
        }
    }

    /** True when the call uses WebRTC without a reachable LAN path. */
    fun requiresRelayWarning(path: CallMediaPath, hasLan: Boolean): Boolean =
        path == CallMediaPath.WEBRTC && !hasLan
}
