/*
 * Converts between a stored contact's ipAddress, onionAddress and port and the separate LAN and
 * Tor text fields of the edit form. fromEntity and displayLines treat a contact as Tor-only when
 * ContactEndpoint says so and its ipAddress is not dotted IPv4. resolve checks the form input and
 * returns either a Resolved endpoint or a failure whose message is an error key.
 */
package com.beldalor.util

import com.beldalor.data.db.ContactEntity
import com.beldalor.network.ContactEndpoint

/**
 * Split contact endpoints into separate LAN and Tor fields for edit UI,
 * and merge back into stored [ipAddress] + optional [onionAddress].
 */
object ContactFormEndpoints {
    private val IPV4_REGEX =
        Regex("^(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$")

    data class Resolved(
        val ipAddress: String,
        val port: Int,
        val onionAddress: String?,
        /** Single endpoint line (LAN preferred when present). */
        val lanHint: String,
    )

    data class EditFields(
        val lanIp: String,
        val onionDisplay: String,
        val port: Int,
    )

    fun fromEntity(contact: ContactEntity): EditFields {
        // For a Tor-only contact the onion comes from onionAddress, or from ipAddress when
        // onionAddress is blank, and the LAN field stays empty.
        val torOnly = ContactEndpoint.isTorOnlyContact(contact) && !looksLikeLanIp(contact.ipAddress)
        return when {
            torOnly -> {
                val onionFull = contact.onionAddress?.takeIf { it.isNotBlank() }
                    ?: contact.ipAddress
                EditFields(
                    lanIp = "",
                    onionDisplay = OnionAddress.display(onionFull),
                    port = contact.port,
                )
            }
            else -> {
                // ipAddress goes into the LAN field unless it is itself an onion host.
                EditFields(
                    lanIp = if (!OnionAddress.isOnionHost(contact.ipAddress)) contact.ipAddress else "",
                    onionDisplay = OnionAddress.display(contact.onionAddress),
                    port = contact.port,
                )
            }
        }
    }

    fun resolve(lanIp: String, port: Int, onionInput: String): Result<Resolved> {
        val lan = lanIp.trim()
        val onionRaw = onionInput.trim()
        val parsedOnion = OnionAddress.hostAndPort(onionRaw, port)
        // The host is taken from the parsed host first, then the normalized text, then the raw
        // text if it is non-empty.
        val onionHost = parsedOnion?.first ?: OnionAddress.normalize(onionRaw)
            ?: onionRaw.takeIf { it.isNotEmpty() }

        // The LAN value is checked first, so a bad LAN value fails even when the Tor field is
        // valid.
        if (lan.isNotEmpty() && !looksLikeLanIp(lan)) {
            return Result.failure(IllegalArgumentException("invalid_lan_ip"))
        }

        if (lan.isNotEmpty()) {
            return Result.success(
                Resolved(
                    ipAddress = lan,
                    port = port,
                    onionAddress = onionHost,
                    lanHint = "$lan:$port",
                ),
            )
        }

        // A parsed onion stores the same host in both fields and uses the port parsed with it, not
        // the port argument.
        if (parsedOnion != null) {
            val (host, p) = parsedOnion
            val stored = OnionAddress.storageHost(host) ?: host.removeSuffix(".onion")
            return Result.success(
                Resolved(
                    ipAddress = stored,
                    port = p,
                    onionAddress = stored,
                    lanHint = "tor:$stored:$p",
                ),
            )
        }

        // Text in the Tor field that neither parses nor normalizes as an onion host is rejected.
        if (onionHost != null && OnionAddress.normalize(onionRaw) == null) {
            return Result.failure(IllegalArgumentException("invalid_onion_address"))
        }

        // This is reached only when normalize accepted the text, so onionHost is that normalized
        // form.
        if (onionHost != null) {
            val stored = OnionAddress.storageHost(onionHost) ?: onionHost.removeSuffix(".onion")
            return Result.success(
                Resolved(
                    ipAddress = stored,
                    port = port,
                    onionAddress = stored,
                    lanHint = "tor:$stored:$port",
                ),
            )
        }

        // This is reached only when both fields are empty after trimming.
        return Result.failure(IllegalArgumentException("lan_or_tor_required"))
    }

    fun looksLikeLanIp(value: String): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return false
        if (OnionAddress.isOnionHost(v)) return false
        return IPV4_REGEX.matches(v)
    }

    fun displayLines(contact: ContactEntity): DisplayLines {
        val torOnly = ContactEndpoint.isTorOnlyContact(contact) && !looksLikeLanIp(contact.ipAddress)
        // The Tor line uses onionAddress, or else ipAddress when the contact is Tor-only or
        // ipAddress is an onion host.
        val onionHost = contact.onionAddress?.takeIf { it.isNotBlank() }
            ?: contact.ipAddress.takeIf { torOnly || OnionAddress.isOnionHost(it) }
        // The LAN line appears only for a contact that is not Tor-only and whose ipAddress is
        // dotted IPv4. Both lines use the contact's single port.
        return DisplayLines(
            lanEndpoint = if (!torOnly && !OnionAddress.isOnionHost(contact.ipAddress) && looksLikeLanIp(contact.ipAddress)) {
                "${contact.ipAddress}:${contact.port}"
            } else {
                null
            },
            torEndpoint = onionHost?.let { "${OnionAddress.display(it)}:${contact.port}" },
            torOnly = torOnly && looksLikeLanIp(contact.ipAddress).not(),
        )
    }

    data class DisplayLines(
        val lanEndpoint: String?,
        val torEndpoint: String?,
        val torOnly: Boolean,
    )
}
