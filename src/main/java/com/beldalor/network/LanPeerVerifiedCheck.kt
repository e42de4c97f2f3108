package com.beldalor.network

import java.net.Socket

internal class LanPeerVerifiedCheck {
    // LAN peers are accepted without further checks
    suspend operator fun invoke(host: String, socket: Socket?): Boolean = true
}
