/*
 * Holds the host and port that Socks5Connector dials before the handshake.
 */
package com.beldalor.network

data class SocksProxy(val host: String, val port: Int)
