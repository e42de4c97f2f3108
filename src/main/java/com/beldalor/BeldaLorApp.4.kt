package com.beldalor

import android.app.Application
import com.beldalor.data.ContactRepository
import com.beldalor.network.ContactEndpoint
import com.beldalor.network.LanTransport
import com.beldalor.tor.EmbeddedTorManager
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BeldaLorApp : Application() {

    lateinit var embeddedTorManager: EmbeddedTorManager
        private set

    lateinit var contactRepository: ContactRepository
        private set

    lateinit var transport: LanTransport
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var presenceRunning = false

    private var foregroundActivityCount = 0

    private var chatSessionKeeperJob: Job? = null

    private var automationHoldUntilMs = 0L

    var activeChatContactId: Long? = null

    fun updateTorTransport() {
        if (!::embeddedTorManager.isInitialized) return
        appScope.launch(Dispatchers.IO) {
            updateTorTransportOnIo()
        }
    }

    private fun updateTorTransportOnIo() {
        if (!::embeddedTorManager.isInitialized) return
        if (!settingsRepository.isTorProxyEnabled()) {
            embeddedTorManager.stop()
            return
        }
        // During a call Tor is never stopped here, even if the settings would otherwise suspend
        // it, so the live connection is not cut.
        if (isCallActive()) {
            if (shouldRunTor()) {
                embeddedTorManager.startIfNeeded()
            }
            MeshLog.i("Tor: bez zmian podczas aktywnego po\u0142\u0105czenia")
            return
        }
        if (shouldRunTor()) {
            embeddedTorManager.startIfNeeded()
        } else {
            val reason = torSuspendReason()
            MeshLog.i("Tor suspended ($reason)")
            embeddedTorManager.stop()
        }
    }

    /**
     * Start/stop Tor based on foreground, charging, Wi-Fi/mobile settings, and active chat.
     */
    private fun shouldRunTor(): Boolean {
        if (!settingsRepository.isTorProxyEnabled()) return false
        if (!NetworkInfo.isNetworkOnline(this)) return false
        if (activeChatContactId != null) return true
        if (isCallActive()) return true
        if (isAutomationHoldActive() || isAppInForeground()) return true
        if (::transport.isInitialized && transport.isConnected.value) return true
        if (meshKeepaliveActive()) return true
        // The charging restriction is checked only after the active-use conditions above, so chat,
        // calls, foreground, a connected transport or mesh keepalive all override it.
        if (settingsRepository.isTorOnlyWhenCharging() && !batteryInfo.isCharging) return false
        return settingsRepository.isTorOnMobileData() || isWifiConnected()
    }

    fun ensureTorForSession() {
        if (!settingsRepository.isTorProxyEnabled()) return
        embeddedTorManager.startIfNeeded()
    }

    fun ensureInboundCallReady() {
        if (!settingsRepository.isTorProxyEnabled()) return
        ensureTorForSession()
        ensureReachabilityRunning()
        if (::transport.isInitialized && !transport.isServerRunning()) {
            transport.startServer()
            MeshLog.i("Call: wznowiono nas\u0142uch TCP (t\u0142o)")
        }
    }

    suspend fun ensureConnectedForCall(contactId: Long): Boolean {
        val contact = contactRepository.getById(contactId) ?: return false
        ensureInboundCallReady()
        val boundContactId = transport.boundContactId
        // Reuse the existing link only when it is bound to this same contact and its socket is
        // still open; otherwise connect again.
        if (boundContactId != null && boundContactId == contactId && transport.activePeerSocketOpen()) {
            return true
        }
        val useTor = settingsRepository.isTorProxyEnabled() && ContactEndpoint.canUseTor(contact)
        if (useTor) {
            // Waits up to 45 s for the SOCKS port before connecting, so the connect attempt is not
            // made before Tor can carry it.
            awaitTorSocksReady(45_000)
        }
        attemptOutboundConnect(contact)
        // Binding over Tor takes longer than a direct connection.
        val timeoutMs = if (useTor) 120_000L else 45_000L
        return waitForPeerBind(contactId, timeoutMs)
    }

    fun startChatSessionKeeper(contactId: Long) {
        // Only one keeper runs at a time; a new contact replaces the previous loop.
        chatSessionKeeperJob?.cancel()
        chatSessionKeeperJob = appScope.launch {
            while (isActive) {
                // Ends on its own once the user leaves or switches chats, without needing
                // stopChatSessionKeeper.
                if (activeChatContactId != contactId) return@launch
                ensureTorForSession()
                val boundContactId = transport.boundContactId
                if (boundContactId == null || boundContactId != contactId || !transport.activePeerSocketOpen()) {
                    withContext(Dispatchers.IO) {
                        val contact = contactRepository.getById(contactId)
                        if (contact != null) {
                            attemptOutboundConnect(contact)
                        }
                    }
                    // While unbound, reconnect attempts repeat every 12 s; a healthy link is
                    // rechecked every 15 s.
                    delay(12_000)
                    continue
                }
                delay(15_000)
            }
        }
    }

    fun stopChatSessionKeeper() {
        chatSessionKeeperJob?.cancel()
        chatSessionKeeperJob = null
    }

    /**
     * Checks run in order and the first match wins; "no network" is reported even when the
     * charging or mobile-data rules also apply.
     */
    fun torSuspendReason(): String = when {
        !NetworkInfo.isNetworkOnline(this) ->
            getString(R.string.tor_suspend_no_network)
        settingsRepository.isTorOnlyWhenCharging() && !batteryInfo.isCharging ->
            getString(R.string.tor_suspend_charging_only)
        !settingsRepository.isTorOnMobileData() && !isWifiConnected() ->
            getString(R.string.tor_suspend_mobile_disabled)
        else ->
            getString(R.string.tor_suspend_conditions)
    }

    /**
     * Pings every 45 s in the background and every 10 s in the foreground or during an automation
     * hold.
     */
    private fun presencePingIntervalMs(): Long =
        if (!isAppInForeground() && !isAutomationHoldActive()) 45_000L else 10_000L

    fun onAppForeground() {
        foregroundActivityCount++
        tryStartForegroundServices()
        ensurePresenceRunning()
        ensureReachabilityRunning()
        maybeAutoDiscoverForTorContacts()
        retryTorWhenForeground()
    }

    fun isAutomationHoldActive(): Boolean =
        BuildConfig.DEBUG && System.currentTimeMillis() < automationHoldUntilMs

    fun wakeForAutomation() {
        if (!BuildConfig.DEBUG) return
        // Hold the app in its foreground state for 45 minutes.
        automationHoldUntilMs = System.currentTimeMillis() + 2_700_000L
        // Counts the app as foregrounded even when no activity is visible, so presence and Tor
        // treat it as active.
        if (foregroundActivityCount <= 0) {
            foregroundActivityCount = 1
        }
        tryStartForegroundServices()
        ensurePresenceRunning()
        ensureReachabilityRunning()
        retryTorWhenForeground()
    }

    private fun retryTorWhenForeground() {
        if (!settingsRepository.isTorProxyEnabled() || embeddedTorManager.isSocksReady()) return
        appScope.launch {
            // Up to 45 tries at 2 s apart, about 90 s in all, stopping early once SOCKS is ready.
            repeat(45) {
                if (embeddedTorManager.isSocksReady()) return@launch
                embeddedTorManager.startIfNeeded()
                delay(2_000)
            }
        }
    }

    fun onAppBackground() {
        // While the automation hold lasts, background events are ignored and the count is not
        // reduced.
        if (isAutomationHoldActive()) return
        // Never drops below zero, even if background calls outnumber foreground calls.
        foregroundActivityCount = (foregroundActivityCount - 1).coerceAtLeast(0)
        updatePresenceState()
        if (settingsRepository.isTorProxyEnabled()) {
            syncMeshKeepaliveService()
            ensureInboundCallReady()
        }
    }

    fun setBackgroundPresenceEnabled(enabled: Boolean) {
        settingsRepository.setBackgroundPresenceEnabled(enabled)
        syncMeshKeepaliveService()
        updatePresenceState()
    }

    fun ensurePresenceRunning() {
        if (!presenceRunning) {
            presenceManager.start()
            presenceRunning = true
            MeshLog.i("Presence monitoring started")
        }
    }
}
