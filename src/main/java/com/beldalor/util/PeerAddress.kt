/*
 * Parses typed host:port text into PeerAddress, tolerating bare and bracketed IPv6, and compares
 * peer hosts.
 */
package com.beldalor.util

data class PeerAddress(val host: String, val port: Int)

/** Loopback in IPv4, short and full IPv6 form. */
fun isLoopbackPeerHost(host: String?): Boolean =
    host == "127.0.0.1" || host == "::1" || host == "0:0:0:0:0:0:0:1"

/**
 * The host-name comparison ignores case; the address comparison is exact text.
 */
fun peerHostsMatch(remoteHost: String?, remoteAddress: String?, peerHost: String): Boolean {
    if (remoteHost.equals(peerHost, ignoreCase = true)) return true
    return remoteAddress == peerHost
}

fun parsePeerAddress(input: String, defaultPort: Int = 9090): PeerAddress? {
    val trimmed = input.trim()
    if (trimmed.isEmpty()) return null
    val colon = trimmed.lastIndexOf(':')
    // Splits only at a single colon or one after "]": "[::1]:7000" gives ("[::1]", 7000) with
    // brackets kept, while "::1" or "host:99999" become the whole string with the default port.
    if (colon > 0 && colon < trimmed.length - 1 &&
        (trimmed.indexOf(':') == colon || trimmed[colon - 1] == ']')) {
        val host = trimmed.substring(0, colon).trim()
        val port = trimmed.substring(colon + 1).trim().toIntOrNull()
        if (host.isNotEmpty() && port != null && port in 1..65535) {
            return PeerAddress(host, port)
        }
    }
    return PeerAddress(trimmed, defaultPort)
}
