/*
 * Stand-in for org.torproject.jni.TorService (tor-android). The real service loads Tor's native
 * library, which cannot load on these machines, and there is no Tor network here. This one keeps
 * only the members the app calls and does their work on this machine: it reads the torrc it is
 * given, keeps a key in each HiddenServiceDir and writes its hostname file (a 56-character
 * v3-style onion name derived from that key), serves SOCKS5 on the SOCKSPort, and connects
 * `<name>.onion:<port>` to the local target that the hidden service with that name forwards the
 * port to. The hidden services of every running instance on this machine are found through a
 * registry folder under java.io.tmpdir. Anything that is not such an onion name is refused.
 */
package org.torproject.jni

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

class TorService : Service() {
    companion object {
        private const val TAG = "TorService"
        private const val ACTION_STATUS = "org.torproject.android.intent.action.STATUS"
        private const val EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS"
        private const val EXTRA_SERVICE_PACKAGE_NAME =
            "org.torproject.android.intent.extra.SERVICE_PACKAGE_NAME"
        private const val KEY_FILE = "hs_ed25519_secret_key"
        private val ONION_NAME = Regex("^[a-z2-7]{56}$")

        @Volatile
        private var broadcastPackageName: String? = null

        /** Status broadcasts go to this package only. */
        fun setBroadcastPackageName(packageName: String) {
            broadcastPackageName = packageName
        }

        fun getTorrc(context: Context): File =
            File(context.getDir("TorService", Context.MODE_PRIVATE), "torrc")

        /** One file per running hidden service, named after it; its lines are `virtPort target`. */
        private fun registryDir(): File =
            File(System.getProperty("java.io.tmpdir"), "tor-stand-in-onions").apply { mkdirs() }
    }

    private var socksServer: ServerSocket? = null
    private val registered = mutableListOf<File>()
    private val openSockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (socksServer == null) {
            broadcastStatus("STARTING")
            runCatching { startFromTorrc() }
                .onSuccess { broadcastStatus("ON") }
                .onFailure { error ->
                    Log.w(TAG, "start failed: ${error.message}")
                    shutDown()
                    broadcastStatus("OFF")
                }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        broadcastStatus("STOPPING")
        shutDown()
        broadcastStatus("OFF")
        super.onDestroy()
    }

    private fun startFromTorrc() {
        var socksPort = 9050
        var hsDir: File? = null
        val ports = mutableMapOf<File, MutableList<String>>()
        for (line in getTorrc(this).readLines()) {
            val parts = line.trim().split(Regex("\\s+"))
            when (parts[0]) {
                "SOCKSPort" -> socksPort = parts[1].substringAfterLast(':').toInt()
                "HiddenServiceDir" -> hsDir = File(parts[1]).also { ports[it] = mutableListOf() }
                "HiddenServicePort" -> {
                    val target = parts.getOrNull(2) ?: parts[1]
                    val hostAndPort = if (':' in target) target else "127.0.0.1:$target"
                    ports.getValue(hsDir!!).add("${parts[1]} $hostAndPort")
                }
            }
        }
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), socksPort))
        socksServer = server
        for ((dir, lines) in ports) {
            val name = onionName(dir)
            File(dir, "hostname").writeText("$name.onion\n")
            registered += File(registryDir(), name).apply { writeText(lines.joinToString("\n")) }
        }
        thread(isDaemon = true, name = "TorService-socks") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serveSocks(client) }
            }
        }
    }

    private fun shutDown() {
        runCatching { socksServer?.close() }
        socksServer = null
        openSockets.forEach { runCatching { it.close() } }
        registered.forEach { it.delete() }
        registered.clear()
    }

    /** The key is made once and kept, so the onion name stays the same across starts. */
    private fun onionName(dir: File): String {
        dir.mkdirs()
        val keyFile = File(dir, KEY_FILE)
        if (!keyFile.exists()) {
            keyFile.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        val publicKey = Ed25519PrivateKeyParameters(keyFile.readBytes(), 0).generatePublicKey().encoded
        val version = byteArrayOf(3)
        val checksum = MessageDigest.getInstance("SHA3-256")
            .digest(".onion checksum".toByteArray() + publicKey + version)
        return base32(publicKey + checksum.copyOf(2) + version)
    }

    private fun base32(bytes: ByteArray): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyz234567"
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(alphabet[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(alphabet[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    /** SOCKS5 (RFC 1928), no authentication, CONNECT only. */
    private fun serveSocks(client: Socket) {
        openSockets += client
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            input.readUnsignedByte()
            input.skipNBytes(input.readUnsignedByte().toLong())
            output.write(byteArrayOf(5, 0))
            val command = ByteArray(4).also { input.readFully(it) }
            val host = when (command[3].toInt()) {
                1 -> ByteArray(4).also { input.readFully(it) }.let { InetAddress.getByAddress(it).hostAddress }
                4 -> ByteArray(16).also { input.readFully(it) }.let { InetAddress.getByAddress(it).hostAddress }
                else -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII)
            }
            val port = input.readUnsignedShort()
            val name = host.lowercase().removeSuffix(".onion")
            val target = File(registryDir(), name).takeIf { ONION_NAME.matches(name) && it.exists() }
                ?.readLines()
                ?.firstOrNull { it.substringBefore(' ') == port.toString() }
                ?.substringAfter(' ')
            val upstream = target?.takeIf { command[1].toInt() == 1 }?.let {
                runCatching { Socket(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
                    .getOrNull()
            }
            val reply = when {
                command[1].toInt() != 1 -> 7 // command not supported
                !host.endsWith(".onion") -> 2 // not allowed: there is no internet here
                target == null -> 4 // host unreachable
                upstream == null -> 5 // connection refused
                else -> 0
            }
            output.write(byteArrayOf(5, reply.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
            output.flush()
            if (upstream == null) return
            openSockets += upstream
            thread(isDaemon = true) { pipe(upstream.getInputStream(), output, client, upstream) }
            pipe(input, upstream.getOutputStream(), client, upstream)
        } catch (e: Exception) {
            Log.d(TAG, "SOCKS session ended: ${e.message}")
        } finally {
            openSockets -= client
            runCatching { client.close() }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream, vararg ends: Socket) {
        runCatching { from.copyTo(to, 16 * 1024) }
        ends.forEach {
            openSockets -= it
            runCatching { it.close() }
        }
    }

    private fun broadcastStatus(status: String) {
        val pkg = broadcastPackageName ?: packageName
        sendBroadcast(
            Intent(ACTION_STATUS)
                .setPackage(pkg)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_SERVICE_PACKAGE_NAME, pkg),
        )
    }
}
