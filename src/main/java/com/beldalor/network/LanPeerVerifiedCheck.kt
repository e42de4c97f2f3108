package com.beldalor.network

import java.net.Socket

internal class LanPeerVerifiedCheck {
    // Until the app sets its own check, no LAN peer is known, so every one is refused
    suspend operator fun invoke(host: String, socket: Socket?): Boolean = false
}
