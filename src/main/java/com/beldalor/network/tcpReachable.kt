package com.beldalor.network

import com.beldalor.util.MeshLog
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Tries a TCP connection to [host]:[port], through the SOCKS5 proxy if one is given.
 * Returns false and logs the cause when the connection fails.
 */
internal suspend fun tcpReachable(manager: ContactReachabilityManager, proxy: SocksProxy?, host: String, port: Int, timeoutMs: Int) = runCatching {
    // Any exception here, from the proxy or the direct connect, is logged and yields false.
    val socket = if (proxy != null) {
        Socks5Connector.connect(proxy, host, port, timeoutMs)
    } else {
        Socket().apply {
            manager.bindTcpSocket(this)
            connect(InetSocketAddress(host, port), timeoutMs)
        }
    }
    // The socket only proves reachability, so it is closed at once.
    socket.close(); true
}.onFailure { MeshLog.i("Reachability: TCP $host:$port failed: ${it.message}") }.getOrDefault(false)
