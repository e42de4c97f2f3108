/*
 * Immutable Tor snapshot; defaults are Off, port 9160, no address or message.
 */
package com.beldalor.tor

data class EmbeddedTorState(
    val status: EmbeddedTorStatus = EmbeddedTorStatus.Off,
    val socksPort: Int = 9160,
    val onionAddress: String? = null,
    val message: String? = null
)
