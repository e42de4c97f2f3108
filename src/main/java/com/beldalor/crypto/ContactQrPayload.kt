package com.beldalor.crypto

import android.net.Uri

/**
 * Contact data exchanged through QR codes as a `beldalor://contact` URI.
 */
data class ContactQrPayload(
    val name: String,
    val publicKey: String,
    val lanEndpoint: String?,
    val fingerprint: String,
    val onionEndpoint: String? = null,
) {
    fun toUriString(): String = Uri.Builder()
        .scheme("beldalor")
        .authority("contact")
        .appendQueryParameter("v", "1")
        .appendQueryParameter("name", name)
        .appendQueryParameter("pubkey", publicKey)
        .appendQueryParameter("fp", fingerprint)
        .apply {
            // Null endpoints add no parameter, so fromUriString reads them back as null.
            lanEndpoint?.let { appendQueryParameter("lan", it) }
            onionEndpoint?.let { appendQueryParameter("onion", it) }
        }
        .build()
        .toString()

    companion object {
        fun fromUriString(raw: String): ContactQrPayload? {
            val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
            if (uri.scheme != "beldalor" || uri.host != "contact" || uri.getQueryParameter("v") != "1") return null
            val name = uri.getQueryParameter("name")?.trim().orEmpty()
            val key = uri.getQueryParameter("pubkey")?.trim().orEmpty()
            val fp = uri.getQueryParameter("fp")?.trim().orEmpty()
            // A blank optional value becomes null rather than an empty endpoint.
            val lan = uri.getQueryParameter("lan")?.trim()?.takeIf { it.isNotEmpty() }
            val onion = uri.getQueryParameter("onion")?.trim()?.takeIf { it.isNotEmpty() }
            if (name.isEmpty() || key.isEmpty() || fp.isEmpty()) return null
            return ContactQrPayload(name, key, lan, fp, onion)
        }

        fun parseLanEndpoint(endpoint: String?): Pair<String, Int>? {
            if (endpoint.isNullOrBlank()) return null
            val parts = endpoint.split(":")
            if (parts.size != 2) return null
            val host = parts[0].trim()
            val port = parts[1].trim().toIntOrNull() ?: return null
            if (host.isEmpty()) return null
            return host to port
        }
    }
}
