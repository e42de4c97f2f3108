package com.beldalor.util

/**
 * The host is kept as given and is not resolved or validated.
 */
data class PeerAddress(val host: String, val port: Int)
