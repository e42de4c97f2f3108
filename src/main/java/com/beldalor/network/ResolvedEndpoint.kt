/*
 * Holds one connection target: host, port, whether it goes through Tor, and a display label.
 */
package com.beldalor.network

data class ResolvedEndpoint(
    val host: String,
    val port: Int,
    val viaTor: Boolean,
    val modeLabel: String
)
