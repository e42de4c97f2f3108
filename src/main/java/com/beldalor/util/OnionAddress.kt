package com.beldalor.util

/**
 * v3 onion = 56 base32 chars + `.onion`. Equivalent addresses are folded
 * to one normalized form so manual paste and permanent `.onion` still match.
 */
object OnionAddress {

    private val V3_ONION_REGEX = Regex("^[a-z2-7]{56}\\.onion$")
    private val V3_HOST_REGEX = Regex("^[a-z2-7]{56}$")

    /**
     * Any port is dropped and the result is lowercase, so "ABC…:9090" becomes "abc….onion".
     */
    fun normalize(value: String?): String? {
        val host = rawHost(value) ?: return null
        return "$host.onion"
    }

    fun isOnionHost(value: String?): Boolean = rawHost(value) != null

    /** Display: always permanent `.onion`, never raw base32. */
    fun display(value: String?): String {
        // Invalid input is returned trimmed but otherwise unchanged, so the stored text is still
        // shown.
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        return normalize(raw) ?: raw
    }

    /** Canonical host form, without `.onion`. */
    fun storageHost(value: String?): String? = rawHost(value)

    /**
     * Splits a user-pasted onion line like `abc…xyz.onion:9090` into host + port.
     * Host is returned in user-equivalence form (`rawHost` without `.onion` suffix).
     */
    fun hostAndPort(value: String?, defaultPort: Int): Pair<String, Int>? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val colon = raw.lastIndexOf(':')
        val hostPart: String
        val port: Int
        // A leading colon, a missing colon, or a port outside 1..65535 leaves the whole string as
        // host with defaultPort. rawHost then still cuts the host at the first colon.
        if (colon > 0) {
            val portPart = raw.substring(colon + 1).trim()
            val parsed = portPart.toIntOrNull()
            if (parsed != null && parsed in 1..65535) {
                hostPart = raw.substring(0, colon)
                port = parsed
            } else {
                hostPart = raw
                port = defaultPort
            }
        } else {
            hostPart = raw
            port = defaultPort
        }
        val host = rawHost(hostPart) ?: return null
        return host to port
    }

    /**
     * Hostname passed to the local Tor SOCKS proxy. Input may be a masked paste
     * (56 base32, no `.onion`) or a permanent address (`….onion`). Always returns
     * `….onion` for valid v3 hosts.
     */
    fun socksHostname(host: String): String {
        val trimmed = host.trim().lowercase()
        // Input that already ends in .onion is passed through without checking the 56-character
        // shape.
        if (trimmed.endsWith(".onion")) return trimmed
        val stripped = trimmed.removeSuffix(".onion")
        return if (V3_HOST_REGEX.matches(stripped)) "$stripped.onion" else trimmed
    }

    private fun rawHost(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Lowercasing lets pasted uppercase base32 match, and cutting at the colon drops the port.
        var host = raw.substringBefore(':').lowercase()
        host = host.removeSuffix(".onion")
        return host.takeIf { V3_HOST_REGEX.matches(it) }
    }
}
