package com.beldalor.tor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.beldalor.BuildConfig
import com.beldalor.R
import com.beldalor.data.SettingsRepository
import com.beldalor.service.BeldaLorTorForegroundService
import com.beldalor.util.MeshLog
import com.beldalor.util.OnionAddress
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.torproject.jni.TorService

class EmbeddedTorManager(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val appScope: CoroutineScope,
    private val tcpPort: () -> Int
) {
    companion object {
        /** Minimalny odstęp od stop() do ponownego startu TorService. */
        private const val STOP_TO_START_DEBOUNCE_MS = 5_000L
    }

    /**
     * Written by several coroutines and by the broadcast receiver without locking, so each update
     * is a whole-value replace or copy of the current value.
     */
    private val _state = MutableStateFlow(EmbeddedTorState())
    val state: StateFlow<EmbeddedTorState> = _state.asStateFlow()

    private var hostnamePollJob: Job? = null
    private var bootstrapPollJob: Job? = null
    private var socksCacheJob: Job? = null
    /**
     * Volatile because the poller coroutines write it and isSocksReady may read it from any
     * thread.
     */
    @Volatile
    private var socksReadyCache: Boolean = false
    private var startDebounceJob: Job? = null
    /**
     * Zero means never stopped; sinceStop is then the full epoch time, far above the debounce
     * window, so the first start is never delayed.
     */
    private var stoppedAtMs: Long = 0L
    private var statusReceiver: BroadcastReceiver? = null

    /**
     * The setting is checked here so a disabled proxy launches no coroutine; it is checked again
     * on IO because it can change in between.
     */
    fun startIfNeeded() {
        if (!settingsRepository.isTorProxyEnabled()) return
        appScope.launch(Dispatchers.IO) { startIfNeededOnIo() }
    }

    private fun startIfNeededOnIo() {
        if (!settingsRepository.isTorProxyEnabled()) return
        if (_state.value.status == EmbeddedTorStatus.On) return

        // The poller starts before any early return, so the cache keeps tracking the port on every
        // path.
        ensureSocksCachePoller()
        // If something already listens on 9160, it is adopted as the running Tor and no new
        // service is started.
        if (probeSocksPort()) {
            socksReadyCache = true
            registerStatusReceiver()
            markTorConnected()
            pollHostnameFile()
            return
        }

        // A start is already in flight, so only the pollers are ensured; starting again would
        // launch a second service.
        if (_state.value.status == EmbeddedTorStatus.Starting) {
            ensureBootstrapPolling()
            pollHostnameFile()
            return
        }

        val sinceStop = System.currentTimeMillis() - stoppedAtMs
        // Example: stop() at t and a call at t+1200 gives sinceStop 1200, which is in range, so
        // the start waits 3800 ms. A sinceStop of 0 or less falls outside the range and starts at
        // once.
        if (sinceStop in 1 until STOP_TO_START_DEBOUNCE_MS) {
            // Cancelling any earlier delayed start keeps at most one pending.
            startDebounceJob?.cancel()
            val waitMs = STOP_TO_START_DEBOUNCE_MS - sinceStop
            MeshLog.i("EmbeddedTor: debounce start ${waitMs}ms po stop()")
            startDebounceJob = appScope.launch(Dispatchers.IO) {
                delay(waitMs)
                startIfNeededNow()
            }
            return
        }
        startIfNeededNow()
    }

    /**
     * The status checks are repeated because this also runs after the debounce delay, when the
     * state may have changed.
     */
    internal fun startIfNeededNow() {
        if (!settingsRepository.isTorProxyEnabled()) return
        if (_state.value.status == EmbeddedTorStatus.On) return
        if (_state.value.status == EmbeddedTorStatus.Starting) return

        ensureSocksCachePoller()
        if (probeSocksPort()) {
            socksReadyCache = true
            registerStatusReceiver()
            markTorConnected()
            pollHostnameFile()
            MeshLog.i("EmbeddedTor: SOCKS już działa — pomijam start TorService")
            return
        }

        val port = tcpPort()
        // torrc is rewritten before the service starts, so Tor reads the port tcpPort returns now.
        writeTorrc(port)
        TorService.setBroadcastPackageName(context.packageName)
        // The receiver is registered before the service starts, so early STARTING or ON broadcasts
        // are not missed.
        registerStatusReceiver()

        var serviceStarted = true
        runCatching { BeldaLorTorForegroundService.start(context) }
            .onFailure { error ->
                serviceStarted = false
                MeshLog.i("EmbeddedTor: FGS deferred: ${error.message}")
            }
        // In release builds a failed foreground start returns without setting Starting; only the
        // pollers run, and a later call can still pass the status checks.
        if (!serviceStarted) {
            if (BuildConfig.DEBUG) {
                MeshLog.i("EmbeddedTor: FGS blocked — starting TorService directly (debug)")
                runCatching {
                    context.startService(Intent(context, TorService::class.java))
                }.onFailure { error ->
                    MeshLog.w("EmbeddedTor: direct TorService start failed: ${error.message}")
                }
            } else {
                pollHostnameFile()
                ensureBootstrapPolling()
                return
            }
        }

        _state.value = EmbeddedTorState(
            status = EmbeddedTorStatus.Starting,
            socksPort = 9160,
            onionAddress = settingsRepository.getOwnOnionAddress(),
            message = context.getString(R.string.tor_embedded_starting)
        )
        pollHostnameFile()
        ensureBootstrapPolling()
        MeshLog.i("EmbeddedTor: starting hidden service on local port $port")
    }

    fun stop() {
        // Jobs are cancelled and the receiver removed before the final Off state is set, so no
        // poller or broadcast reaches its own state update afterwards.
        startDebounceJob?.cancel()
        startDebounceJob = null
        socksCacheJob?.cancel()
        socksCacheJob = null
        socksReadyCache = false
        hostnamePollJob?.cancel()
        bootstrapPollJob?.cancel()
        unregisterStatusReceiver()
        runCatching {
            context.stopService(Intent(context, BeldaLorTorForegroundService::class.java))
        }
        runCatching { context.stopService(Intent(context, TorService::class.java)) }
        _state.value = EmbeddedTorState(status = EmbeddedTorStatus.Off)
        // Recorded last; startIfNeededOnIo measures the debounce from this time.
        stoppedAtMs = System.currentTimeMillis()
        MeshLog.i("EmbeddedTor: stopped")
    }

    /** SOCKS proxy when enabled and Tor has come online. */
    fun socksProxyOrNull(): Pair<String, Int>? {
        if (!settingsRepository.isTorProxyEnabled()) return null
        if (!isSocksReady()) return null
        // Falls back to 9160 when the state holds no positive port.
        val port = _state.value.socksPort.takeIf { it > 0 } ?: 9160
        return "127.0.0.1" to port
    }

    /**
     * Does no network I/O; the value can be up to about one poll interval old.
     */
    fun isSocksReady(): Boolean =
        settingsRepository.isTorProxyEnabled() && socksReadyCache

    /** Czeka na gotowy SOCKS. */
    suspend fun awaitSocksReady(timeoutMs: Long = 30_000L): Boolean = withContext(Dispatchers.IO) {
        // With the proxy disabled there is nothing to wait for, so it reports ready at once.
        if (!settingsRepository.isTorProxyEnabled()) return@withContext true
        ensureSocksCachePoller()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val ready = probeSocksPort()
            socksReadyCache = ready
            if (ready) {
                return@withContext true
            }
            // Each pass also nudges a start; the status checks make repeated calls harmless,
            // though each one launches a coroutine.
            startIfNeeded()
            delay(500)
        }
        // One last probe after the deadline decides the result.
        socksReadyCache = probeSocksPort()
        socksReadyCache
    }

    private fun ensureSocksCachePoller() {
        if (socksCacheJob?.isActive == true) return
        // Probes every second while enabled and clears the flag every two seconds while disabled;
        // it runs until stop() cancels it.
        socksCacheJob = appScope.launch(Dispatchers.IO) {
            while (isActive) {
                if (!settingsRepository.isTorProxyEnabled()) {
                    socksReadyCache = false
                    delay(2_000)
                    continue
                }
                socksReadyCache = probeSocksPort()
                delay(1_000)
            }
        }
    }

    private fun writeTorrc(localPort: Int) {
        val dataDir = File(context.getDir("TorService", Context.MODE_PRIVATE), "data")
        dataDir.mkdirs()
        val hsDir = File(dataDir, "hs_beldalor")
        hsDir.mkdirs()
        val torrc = TorService.getTorrc(context)
        torrc.parentFile?.mkdirs()
        val socksPort = 9160
        // Overwrites the whole file. HiddenServicePort maps the onion's virtual port to the same
        // local port on 127.0.0.1.
        torrc.writeText(
            """
            SOCKSPort $socksPort
            HiddenServiceDir ${hsDir.absolutePath}
            HiddenServiceVersion 3
            HiddenServicePort $localPort 127.0.0.1:$localPort
            """.trimIndent() + "\n"
        )
        MeshLog.i("EmbeddedTor: torrc written (SOCKS $socksPort, HS -> 127.0.0.1:$localPort)")
    }

    /**
     * Must match the directory that writeTorrc puts in HiddenServiceDir.
     */
    private fun hiddenServiceDir(): File {
        val dataDir = File(context.getDir("TorService", Context.MODE_PRIVATE), "data")
        return File(dataDir, "hs_beldalor")
    }

    private fun ensureBootstrapPolling() {
        if (bootstrapPollJob?.isActive == true) return
        bootstrapPollJob = appScope.launch {
            // 60 tries, each a probe of up to 2 s plus a 3 s delay, give roughly 3 to 5 minutes
            // before giving up.
            repeat(60) {
                if (!settingsRepository.isTorProxyEnabled()) return@launch
                if (probeSocksPort()) {
                    socksReadyCache = true
                    markTorConnected()
                    return@launch
                }
                delay(3_000)
            }
            // Only a state still in Starting is turned into Error, so an On or Off set in the
            // meantime is kept.
            if (_state.value.status == EmbeddedTorStatus.Starting) {
                _state.value = _state.value.copy(
                    status = EmbeddedTorStatus.Error,
                    message = context.getString(R.string.tor_embedded_not_responding)
                )
            }
        }
    }

    private fun markTorConnected() {
        // Prefers the onion already in the state, then the saved one. If neither exists, the
        // "generating" message is shown and the hostname poll is started.
        val onion = _state.value.onionAddress ?: settingsRepository.getOwnOnionAddress()
        _state.value = _state.value.copy(
            status = EmbeddedTorStatus.On,
            socksPort = 9160,
            onionAddress = onion,
            message = if (onion != null) {
                context.getString(R.string.tor_embedded_connected)
            } else {
                context.getString(R.string.tor_embedded_connected_generating)
            }
        )
        MeshLog.i("EmbeddedTor: SOCKS ready — status Połączono")
        if (onion == null) pollHostnameFile()
    }

    private fun probeSocksPort(): Boolean =
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", 9160), 2_000)
            }
        }.isSuccess

    private fun pollHostnameFile() {
        // Only one hostname poll runs at a time; each call restarts the 45 × 2 s (about 90 s)
        // window.
        hostnamePollJob?.cancel()
        hostnamePollJob = appScope.launch {
            val hsDir = hiddenServiceDir()
            repeat(45) {
                val hostnameFile = File(hsDir, "hostname")
                if (hostnameFile.exists()) {
                    val raw = hostnameFile.readText().trim().lines().firstOrNull().orEmpty()
                    val normalized = OnionAddress.normalize(raw)
                    // A null from normalize means the content is not accepted yet, so polling
                    // continues.
                    if (normalized != null) {
                        settingsRepository.saveOwnOnionAddress(normalized)
                        _state.value = _state.value.copy(onionAddress = normalized)
                        MeshLog.i("EmbeddedTor: onion $normalized")
                        // Without a live SOCKS port the onion is only announced. Otherwise
                        // markTorConnected runs, and because the state now holds an onion it does
                        // not restart this poll.
                        if (!probeSocksPort() && _state.value.status != EmbeddedTorStatus.On) {
                            _state.value = _state.value.copy(
                                message = context.getString(R.string.tor_embedded_onion_generated)
                            )
                        } else {
                            socksReadyCache = probeSocksPort()
                            markTorConnected()
                        }
                        return@launch
                    }
                }
                delay(2_000)
            }
            // After all tries the message changes but the status stays as it is.
            _state.value = _state.value.copy(
                message = context.getString(R.string.tor_embedded_waiting_onion)
            )
        }
    }

    private fun registerStatusReceiver() {
        // Registers only once; a second registration would deliver each broadcast twice.
        if (statusReceiver != null) return
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action != "org.torproject.android.intent.action.STATUS") return
                val pkg = intent.getStringExtra("org.torproject.android.intent.extra.SERVICE_PACKAGE_NAME")
                // A missing package extra is accepted; only another package's name is rejected.
                if (pkg != null && pkg != context.packageName) return
                when (intent.getStringExtra("org.torproject.android.intent.extra.STATUS")) {
                    "ON" -> {
                        markTorConnected()
                        pollHostnameFile()
                    }
                    "STARTING" -> _state.value = _state.value.copy(
                        status = EmbeddedTorStatus.Starting,
                        message = context.getString(R.string.tor_embedded_connecting_network)
                    )
                    "STOPPING", "OFF" -> {
                        // Only updated while the proxy setting is on.
                        if (settingsRepository.isTorProxyEnabled()) {
                            _state.value = _state.value.copy(
                                status = EmbeddedTorStatus.Off,
                                message = context.getString(R.string.tor_embedded_stopped)
                            )
                        }
                    }
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            statusReceiver,
            IntentFilter("org.torproject.android.intent.action.STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun unregisterStatusReceiver() {
        // runCatching absorbs the IllegalArgumentException that unregistering an unknown receiver
        // throws.
        statusReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        statusReceiver = null
    }
}
