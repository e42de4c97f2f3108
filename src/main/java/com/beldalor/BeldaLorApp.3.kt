package com.beldalor

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.beldalor.data.ContactRepository
import com.beldalor.messaging.TransferProgressTracker
import com.beldalor.network.ContactEndpoint
import com.beldalor.network.ContactReachabilityManager
import com.beldalor.network.LanTransport
import com.beldalor.service.BeldaLorForegroundService
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BeldaLorApp : Application() {

    /**
     * SupervisorJob keeps one failed launched task from cancelling the whole scope, so later
     * network events can still launch work.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var activeChatContactId: Long? = null
    private var connectedContactId: Long? = null
    private lateinit var connectivityManager: ConnectivityManager
    lateinit var contactReachabilityManager: ContactReachabilityManager
        private set
    lateinit var contactRepository: ContactRepository
        private set
    private var foregroundActivityCount = 0
    var isPeerDiscoveryRunning = false
        private set
    private var lastWifiNetworkId: String? = null
    lateinit var transferProgressTracker: TransferProgressTracker
        private set
    lateinit var transport: LanTransport
        private set

    fun isWifiConnected(): Boolean {
        return NetworkInfo.isWifiConnected(this)
    }

    fun currentWifiNetworkId(): String {
        return NetworkInfo.wifiNetworkFingerprint(this)
    }

    fun isAppInForeground(): Boolean = foregroundActivityCount > 0

    private fun maybeAutoDiscoverForTorContacts() {
        if (!isWifiConnected()) return
        appScope.launch {
            val needsLan = contactRepository.listAll().any { ContactEndpoint.isTorOnlyContact(it) }
            if (needsLan && !isPeerDiscoveryRunning) {
                startPeerDiscovery()
                MeshLog.i("Auto LAN discovery for Tor-only contacts")
            }
        }
    }

    private fun tryStartForegroundServices() {
        syncMeshKeepaliveService()
        if (settingsRepository.isTorProxyEnabled) {
            ensureReachabilityRunning()
        }
        updateTorTransport()
    }

    private fun registerNetworkMonitoring() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    private fun onNetworkChanged() {
        val wifi = isWifiConnected()
        val networkId = currentWifiNetworkId()
        // lastWifiNetworkId starts null, so the first call always counts as a network change.
        val wifiNetworkChanged = networkId != lastWifiNetworkId

        if (wifiNetworkChanged || !wifi) {
            appScope.launch {
                contactRepository.invalidateStaleLanEndpoints(networkId)
                // The network callback can fire before the reachability manager is assigned.
                if (::contactReachabilityManager.isInitialized) {
                    contactReachabilityManager.onNetworkChanged(wifi)
                }
                if (wifiNetworkChanged || !wifi) {
                    handleTransportReroute(wifi)
                }
            }
            // Updated right away, before the launched work runs, so a repeat callback for the same
            // network does not trigger another reroute.
            lastWifiNetworkId = networkId
        }
        syncMeshKeepaliveService()
        updatePresenceState()
        updateTorTransport()
        maybeAutoDiscoverForTorContacts()
    }

    /**
     * False until the tracker is assigned.
     */
    val isTransferLocked: Boolean
        get() = ::transferProgressTracker.isInitialized && transferProgressTracker.hasActiveTransfer()

    fun activeOutgoingTransferContactId(): Long? =
        if (::transferProgressTracker.isInitialized) transferProgressTracker.activeOutgoingTransferContactId() else null

    private suspend fun handleStaleLanSession(contactId: Long) {
        // Acts only on the contact that currently holds the session; Tor sessions are not LAN
        // sessions.
        if (connectedContactId != contactId) return
        if (!transport.isConnected.value || transport.connectedViaTor) return
        if (isTransferLocked) {
            MeshLog.i("Reachability: martwa sesja LAN — pomijam (aktywny transfer)")
            return
        }
        MeshLog.i("Reachability: martwa sesja LAN — rozłączam kontakt $contactId")
        transport.disconnect()
        connectedContactId = null
        // Re-evaluate reachability now that the session is gone.
        contactReachabilityManager.onNetworkChanged(isWifiConnected())
    }

    private suspend fun handleTransportReroute(wifi: Boolean) {
        if (isCallActive()) {
            MeshLog.i("Sieć zmieniona — pomijam przełączenie transportu (aktywne połączenie)")
            return
        }
        // The open chat takes priority over the connected contact; with neither, there is nothing
        // to reroute.
        val activeContactId = activeChatContactId ?: connectedContactId ?: return
        val contact = contactRepository.getById(activeContactId) ?: return
        if (!transport.isConnected.value) return

        // Move to Tor when Wi-Fi drops, or back to Wi-Fi when a direct LAN route is available again.
        val currentlyViaTor = transport.connectedViaTor
        // Wi-Fi was lost while on a direct session, so it must move to Tor.
        val needTorSwitch = !wifi && !currentlyViaTor
        // Return to Wi-Fi only if at least one resolved endpoint is direct (not via Tor).
        val wifiRouteAvailable = wifi && currentlyViaTor && ContactEndpoint.resolveAll(
            contact,
            settingsRepository.isTorProxyEnabled,
            true,
            currentWifiNetworkId(),
            localLanIpOrNull()
        ).any { !it.viaTor }
        val needWifiSwitch = wifiRouteAvailable

        if (!needTorSwitch && !needWifiSwitch) return
        // Checked only once a switch is needed, so a running transfer is not cut by a disconnect.
        if (isTransferLocked) {
            MeshLog.i("Sieć zmieniona — pomijam przełączenie transportu (aktywny transfer pliku)")
            return
        }

        MeshLog.i(
            "Sieć zmieniona — przełączanie transportu dla ${contact.name} " +
                "(wifi=$wifi, tor→wifi=$needWifiSwitch, wifi→tor=$needTorSwitch)"
        )
        // Disconnect first so the reconnect picks its route from the current network.
        transport.disconnect()
        connectToContact(contact)
    }

    private fun meshKeepaliveActive(): Boolean =
        settingsRepository.isTorProxyEnabled || settingsRepository.isBackgroundPresenceEnabled

    private fun syncMeshKeepaliveService() {
        if (!meshKeepaliveActive()) {
            BeldaLorForegroundService.stop(this)
            return
        }
        // Failure is logged, not thrown; the next network change calls this again.
        if (NetworkInfo.isNetworkOnline(this)) {
            runCatching {
                startBackgroundPresenceService()
            }.onFailure { MeshLog.i("Mesh FGS deferred: ${it.message}") }
        }
    }
}
