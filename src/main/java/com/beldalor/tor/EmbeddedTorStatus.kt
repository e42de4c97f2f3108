/*
 * Four lifecycle states an embedded Tor service can report.
 */
package com.beldalor.tor

enum class EmbeddedTorStatus {
    Off,
    Starting,
    On,
    Error
}
