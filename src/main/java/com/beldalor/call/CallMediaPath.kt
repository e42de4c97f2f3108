/*
 * Routes a call's media can take: LAN UDP, Tor over TCP, or WebRTC.
 */
package com.beldalor.call

enum class CallMediaPath {
    LAN_UDP,
    TOR_TCP,
    WEBRTC,
}
