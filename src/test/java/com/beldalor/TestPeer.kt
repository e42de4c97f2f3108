package com.beldalor

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.test.core.app.ApplicationProvider
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.data.SettingsRepository
import com.beldalor.util.NetworkInfo
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Test peer: a second BeldaLorApp on this machine, over its own preferences, database, files and
 * TCP port. It shares only the JVM and the system services with the app under test.
 */
private class PeerContext(base: Context, private val dir: File) : ContextWrapper(base) {
    lateinit var app: BeldaLorApp

    override fun getApplicationContext(): Context = app

    override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
        super.getSharedPreferences("peer_$name", mode)

    override fun getDatabasePath(name: String): File = File(dir, name)

    override fun getFilesDir(): File = File(dir, "files").apply { mkdirs() }

    override fun getCacheDir(): File = File(dir, "cache").apply { mkdirs() }

    override fun getExternalFilesDir(type: String?): File? = null

    // The app's locale wrapper would otherwise hand it the shared context underneath.
    override fun createConfigurationContext(overrideConfiguration: Configuration): Context = this
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * Starts a peer on a free port. The app under test leaves the shared default port for a free one
 * (restartNetwork), and the host's Wi-Fi gets an address so that LAN routes resolve.
 */
fun startPeer(): BeldaLorApp {
    val app = ApplicationProvider.getApplicationContext<BeldaLorApp>()
    addWifiAddress(app)
    if (app.settingsRepository.getTcpPort() == SettingsRepository.DEFAULT_PORT) {
        app.settingsRepository.save("App", freePort())
        app.restartNetwork()
    }
    val context = PeerContext(app.baseContext, Files.createTempDirectory("peer").toFile())
    val peer = BeldaLorApp()
    context.app = peer
    context.getSharedPreferences("beldalor_settings", Context.MODE_PRIVATE).edit()
        .putString("nickname", "Peer")
        .putInt("tcp_port", freePort())
        .commit()
    ReflectionHelpers.callInstanceMethod<Any>(
        ContextWrapper::class.java,
        peer,
        "attachBaseContext",
        ClassParameter.from(Context::class.java, context),
    )
    peer.onCreate()
    return peer
}

/** Stops both apps' servers and background work, so nothing outlives the test. */
fun stopPeer(peer: BeldaLorApp) {
    for (app in listOf(peer, ApplicationProvider.getApplicationContext<BeldaLorApp>())) {
        app.transport.stop()
        ReflectionHelpers.getField<CoroutineScope>(app, "appScope").cancel()
    }
}

/**
 * Adds [other] as a contact from its QR payload, on 127.0.0.1, with its LAN confirmed on the
 * current network as a first LAN handshake leaves it.
 */
suspend fun BeldaLorApp.addContactFor(other: BeldaLorApp): Long {
    val payload = ContactQrPayload(
        name = other.broadcastName(),
        publicKey = other.identityManager.publicKeyBase64,
        lanEndpoint = "127.0.0.1:${other.settingsRepository.getTcpPort()}",
        fingerprint = other.identityManager.fingerprint,
    )
    val id = contactRepository.addFromQr(payload).getOrThrow()
    contactRepository.markLanVerified(id, currentWifiNetworkId())
    return id
}

/** Gives the host's Wi-Fi network an address on wlan0, so the app finds its network id. */
private fun addWifiAddress(context: Context) {
    val network = NetworkInfo.wifiNetworkOrNull(context) ?: return
    val properties = LinkProperties()
    ReflectionHelpers.callInstanceMethod<Any>(
        properties,
        "setInterfaceName",
        ClassParameter.from(String::class.java, "wlan0"),
    )
    val address = ReflectionHelpers.callConstructor(
        LinkAddress::class.java,
        ClassParameter.from(InetAddress::class.java, InetAddress.getByName("192.168.8.10")),
        ClassParameter.from(Int::class.javaPrimitiveType, 24),
    )
    ReflectionHelpers.callInstanceMethod<Any>(
        properties,
        "addLinkAddress",
        ClassParameter.from(LinkAddress::class.java, address),
    )
    shadowOf(context.getSystemService(ConnectivityManager::class.java)).setLinkProperties(network, properties)
}
