/*
 * Reports Wi-Fi and internet state through ConnectivityManager, finds this device's IPv4 address
 * on Wi-Fi, and decides whether a contact's LAN address can be reached directly. localIpAddress
 * returns either an address or one of the two label constants. isUsableLanIp,
 * formatLanEndpointDisplay and lanEndpointOrNull all test against those same labels, so the labels
 * act as in-band markers. No state is kept: each call queries the system service again.
 */
package com.beldalor.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.Socket

object NetworkInfo {
    /**
     * These two labels come back from localIpAddress in place of an address and are matched by
     * value elsewhere, so they must never look like a dotted IPv4 address.
     */
    const val NO_WIFI_LABEL = "brak WiFi"
    const val NO_IP_LABEL = "brak IP"

    fun isWifiConnected(context: Context): Boolean =
        wifiNetworkOrNull(context) != null

    /**
     * True only when a default network exists and declares the internet capability; that network
     * need not be Wi-Fi.
     */
    fun isNetworkOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Scans all networks, not just the default, so Wi-Fi is found even when mobile data is the
     * default route; if several have Wi-Fi transport, the order of allNetworks decides.
     */
    fun wifiNetworkOrNull(context: Context): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /**
     * Order: no Wi-Fi network gives NO_WIFI_LABEL, then the link's first non-loopback IPv4, then
     * the wlan0 interface address, and finally NO_IP_LABEL.
     */
    fun localIpAddress(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiNet = wifiNetworkOrNull(context) ?: return NO_WIFI_LABEL
        ipFromNetwork(cm, wifiNet)?.let { return it }
        wlanIpv4()?.let { return it }
        return NO_IP_LABEL
    }

    /**
     * Routes the socket's traffic over Wi-Fi; with no Wi-Fi nothing happens, and any exception
     * from bindSocket is discarded, leaving the socket unbound.
     */
    fun bindSocketToWifi(context: Context, socket: Socket) {
        runCatching {
            wifiNetworkOrNull(context)?.bindSocket(socket)
        }
    }

    /**
     * Rejects empty strings, both label constants and any text containing "?".
     */
    fun isUsableLanIp(ip: String): Boolean =
        ip.isNotEmpty() && ip != NO_WIFI_LABEL && ip != NO_IP_LABEL && !ip.contains("?")

    /** Network address reported by Android emulator NAT (not reachable from other phones). */
    fun isEmulatorNatIp(ip: String): Boolean =
        ip.startsWith("10.0.2.") || ip.startsWith("10.0.3.")

    fun lanSubnetPrefix(ip: String): String? =
        ip.split(".").take(3).takeIf { it.size == 3 }?.joinToString(".")

    /**
     * Same-subnet check for direct LAN. Emulator NAT must match on both sides;
     * a phone (view) cannot reach an emulator behind 10.0.2.x.
     */
    fun isLanDirectlyReachable(
        contactIp: String,
        localIp: String?,
        lanNetworkId: String?,
        currentNetworkId: String?,
    ): Boolean {
        // Checks run in order and the first decisive one wins.
        if (!isUsableLanIp(contactIp)) return false
        // A contact behind emulator NAT counts as reachable only from another address in the same
        // NAT ranges.
        if (isEmulatorNatIp(contactIp) && (localIp == null || !isEmulatorNatIp(localIp))) {
            return false
        }
        // When both network ids are known they decide alone and the subnet comparison is skipped.
        if (lanNetworkId != null && currentNetworkId != null) {
            return lanNetworkId == currentNetworkId
        }
        if (localIp == null || !isUsableLanIp(localIp)) return false
        val contactPrefix = lanSubnetPrefix(contactIp) ?: return false
        val localPrefix = lanSubnetPrefix(localIp) ?: return false
        return contactPrefix == localPrefix
    }

    /** Interface + three-octet prefix (e.g. wlan0|192.168.8). */
    fun wifiNetworkFingerprint(context: Context): String? {
        if (!isWifiConnected(context)) return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = wifiNetworkOrNull(context) ?: return null
        val props = cm.getLinkProperties(network) ?: return null
        // Falls back to "wifi" when the link reports no interface name.
        val iface = props.interfaceName ?: "wifi"
        // Uses the link's first non-loopback IPv4 address; a Wi-Fi link with only IPv6 addresses
        // yields null.
        val ip = props.linkAddresses
            .mapNotNull { it.address as? Inet4Address }
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
            ?.split(".")
            ?.take(3)
            ?.joinToString(".")
            ?: return null
        return "$iface|$ip"
    }

    /** Tekst na ekranie (bez „?:” gdy brak sieci). */
    fun formatLanEndpointDisplay(context: Context, port: Int): String = when (val ip = localIpAddress(context)) {
        // Without Wi-Fi the port is left out; with Wi-Fi but no address it is still shown.
        NO_WIFI_LABEL -> "LAN: $NO_WIFI_LABEL"
        NO_IP_LABEL -> "LAN: $NO_IP_LABEL (port $port)"
        else -> "Twoje IP: $ip:$port"
    }

    /** Tylko gdy adres nadaje się do użycia. */
    fun lanEndpointOrNull(context: Context, port: Int): String? {
        val ip = localIpAddress(context)
        // Both label constants fail this check, so callers get null instead of a label joined to a
        // port.
        if (!isUsableLanIp(ip)) return null
        return "$ip:$port"
    }

    private fun ipFromNetwork(cm: ConnectivityManager, network: Network): String? {
        val props = cm.getLinkProperties(network) ?: return null
        // IPv6 and loopback entries are skipped, and the first IPv4 address in list order is
        // returned.
        for (address in props.linkAddresses ?: emptyList()) {
            val raw = address.address
            if (raw is Inet4Address && !raw.isLoopbackAddress) {
                return raw.hostAddress
            }
        }
        return null
    }

    private fun wlanIpv4(): String? {
        try {
            // Falls back to java.net lookup by the fixed name wlan0; any exception, such as
            // SocketException, becomes null.
            val iface = NetworkInterface.getByName("wlan0") ?: return null
            for (addr in iface.inetAddresses ?: return null) {
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    return addr.hostAddress
                }
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }
}
