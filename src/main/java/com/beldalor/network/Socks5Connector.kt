/*
 * Opens a TCP connection to a SOCKS5 proxy and asks it to reach a destination hostname, then
 * returns the socket ready for payload. The steps run in a fixed order: a greeting that offers
 * only the no-auth method, a CONNECT request carrying the name as a domain, and then reading past
 * the bound address in the reply. Any exception closes the socket and is rethrown.
 */
package com.beldalor.network

import com.beldalor.util.OnionAddress
import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Minimal SOCKS5 CONNECT (RFC 1928) without authentication.
 */
object Socks5Connector {
    /**
     * timeoutMs bounds both the proxy connect and each handshake read.
     */
    fun connect(proxy: SocksProxy, destHost: String, destPort: Int, timeoutMs: Int = 60000): Socket {
        val socket = Socket()
        socket.connect(InetSocketAddress(proxy.host, proxy.port), timeoutMs)
        try {
        socket.soTimeout = timeoutMs
        val ins = socket.getInputStream()
        val out = socket.getOutputStream()

        // Greeting: VER=5, NMETHODS=1, METHOD=0 (no auth)
        out.write(byteArrayOf(0x05, 0x01, 0x00))
        out.flush()
        val greet = readExact(ins, 2)
        // The proxy must answer with version 5 and pick method 0; any other choice aborts.
        if (greet[0].toInt() != 0x05 || greet[1].toInt() != 0x00) {
            socket.close()
            throw IllegalStateException("SOCKS5 brak obsługi bez uwierzytelniania")
        }

        val hostBytes = OnionAddress.socksHostname(destHost).toByteArray(Charsets.US_ASCII)
        // A single length byte carries the name, so it must be 1 to 255 bytes long; a 62-byte name
        // gives a 69-byte request.
        if (hostBytes.isEmpty() || hostBytes.size > 255) {
            socket.close()
            throw IllegalArgumentException("Nieprawidłowy host docelowy")
        }
        val req = ByteArray(7 + hostBytes.size)
        req[0] = 0x05
        req[1] = 0x01
        req[2] = 0x00
        req[3] = 0x03 // DOMAINNAME
        req[4] = hostBytes.size.toByte()
        System.arraycopy(hostBytes, 0, req, 5, hostBytes.size)
        // The port is sent big-endian: 9050 becomes 0x23, 0x5A.
        req[5 + hostBytes.size] = (destPort shr 8).toByte()
        req[5 + hostBytes.size + 1] = destPort.toByte()
        out.write(req)
        out.flush()

        // Reply: VER REP RSV ATYP ...
        val reply = readExact(ins, 4)
        if (reply[1].toInt() != 0x00) {
            socket.close()
            throw IllegalStateException("SOCKS5 CONNECT odrzucony (kod ${reply[1].toInt()})")
        }
        // The bytes skipped depend on the address type: 4+2 for IPv4, 16+2 for IPv6, and the
        // length byte plus 2 for a domain.
        when (reply[3].toInt()) {
            0x01 -> readExact(ins, 6) // IPv4 + port
            0x03 -> {
                val len = ins.read()
                if (len < 0) throw EOFException("SOCKS5 odpowiedź obcięta")
                readExact(ins, len + 2)
            }
            0x04 -> readExact(ins, 18)
            else -> {
                socket.close()
                throw IllegalStateException("SOCKS5 nieznany typ adresu")
            }
        }

        // Clearing the timeout lets the tunnel sit idle afterwards without read timeouts.
        socket.soTimeout = 0
        return socket
        } catch (e: Exception) {
            socket.close()
            throw e
        }
    }

    private fun readExact(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        // read can return fewer bytes than asked for, so the loop keeps reading until all n bytes
        // have arrived.
        while (off < n) {
            val read = input.read(buf, off, n - off)
            if (read < 0) throw EOFException("SOCKS5 odpowiedź obcięta")
            off += read
        }
        return buf
    }
}
