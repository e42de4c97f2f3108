/*
 * Pairs a received packet with the socket used to send its reply.
 */
package com.beldalor.network

import java.net.Socket

data class IncomingPacketEnvelope(
    val packet: IncomingPacket,
    val replySocket: Socket,
)
