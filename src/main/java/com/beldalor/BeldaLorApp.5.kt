package com.beldalor

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.beldalor.call.CallMediaPath
import com.beldalor.call.CallMediaPathResolver
import com.beldalor.call.CallPhase
import com.beldalor.call.VoiceCallManager
import com.beldalor.crypto.SessionCrypto
import com.beldalor.data.ContactRepository
import com.beldalor.data.db.ContactEntity
import com.beldalor.network.ContactReachabilityManager
import com.beldalor.network.LanTransport
import com.beldalor.service.BeldaLorForegroundService
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress
import com.beldalor.util.peerHostsMatch
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BeldaLorApp : Application() {
    /**
     * SupervisorJob keeps one failed launch, such as a deferred service restart, from cancelling
     * the other coroutines in this scope.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    lateinit var transport: LanTransport
        private set
    lateinit var contactRepository: ContactRepository
        private set
    lateinit var voiceCallManager: VoiceCallManager
        private set
    lateinit var contactReachabilityManager: ContactReachabilityManager
        private set
    private var cryptoContact: ContactEntity? = null
    private var lastSessionReadyContactId: Long? = null
    private var connectedContactId: Long? = null
    private var foregroundActivityCount = 0
    private var presenceRunning = false

    fun onForegroundServiceStopped() {
        if (meshKeepaliveActive() && NetworkInfo.isNetworkOnline(this)) {
            // Restart the keepalive service after a short pause if it is still wanted.
            appScope.launch {
                // Keepalive may have been switched off during the pause, so it is checked again
                // before restarting.
                delay(1500)
                if (meshKeepaliveActive()) {
                    // Starting the service can throw. The failure is only logged, and no retry is
                    // scheduled here.
                    runCatching { BeldaLorForegroundService.start(this@BeldaLorApp) }
                        .onFailure { MeshLog.i("Mesh FGS restart deferred: ${it.message}") }
                }
            }
        }
        // Runs on every stop, even without a restart, so presence and reachability follow the
        // current state.
        updatePresenceState()
    }

    private fun updatePresenceState() {
        // Presence is wanted while keepalive is on, any activity is in the foreground, or an
        // automation hold is active.
        val shouldRun = meshKeepaliveActive() || foregroundActivityCount > 0 || isAutomationHoldActive()
        if (shouldRun) {
            ensurePresenceRunning()
        } else if (presenceRunning) {
            presenceManager.stop()
            presenceRunning = false
            MeshLog.i("Presence monitoring stopped")
        }
        // Reachability also runs while the Tor proxy is enabled, even when presence monitoring is
        // stopped.
        val shouldRunReachability = shouldRun || settingsRepository.isTorProxyEnabled
        if (shouldRunReachability) {
            ensureReachabilityRunning()
        } else if (reachabilityRunning) {
            contactReachabilityManager.stop()
            reachabilityRunning = false
            MeshLog.i("Reachability monitoring stopped")
        }
    }

    private var reachabilityRunning = false

    fun ensureReachabilityRunning() {
        // Can be called before the manager is assigned. In that case it does nothing and the flag
        // stays false.
        if (!::contactReachabilityManager.isInitialized) return
        if (!reachabilityRunning) {
            contactReachabilityManager.start()
            reachabilityRunning = true
            MeshLog.i("Reachability monitoring started")
        }
    }

    private fun startBackgroundPresenceService() {
        BeldaLorForegroundService.start(this)
        ensurePresenceRunning()
    }

    /**
     * Re-creating a channel with an existing id keeps the importance the user or the first
     * creation set.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_presence",
                getString(R.string.presence_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_tor",
                getString(R.string.tor_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_messages",
                getString(R.string.messages_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_calls",
                getString(R.string.calls_notification_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.incoming_call_notification_subtitle)
                setBypassDnd(true)
            },
        )
    }

    fun setCryptoContact(contact: ContactEntity?) {
        cryptoContact = contact
        ensureSessionCrypto()
    }

    fun ensureSessionCrypto(contact: ContactEntity? = cryptoContact) {
        if (!::transport.isInitialized) return
        // Replaced on every call. A contact without a public key, or no contact at all, leaves the
        // transport with no session crypto.
        transport.sessionCrypto =
            if (contact?.publicKey != null) {
                SessionCrypto(identityManager, contact.publicKey)
            } else {
                null
            }
        val sessionCrypto = transport.sessionCrypto
        if (sessionCrypto?.isEnabled == true) {
            val contactId = contact?.id
            // Logs once per contact. Clearing the id when crypto is off lets the next ready
            // session log again.
            if (contactId != lastSessionReadyContactId) {
                MeshLog.i("E2E session ready for ${contact?.name}")
                lastSessionReadyContactId = contactId
            }
        } else {
            lastSessionReadyContactId = null
        }
    }

    suspend fun resolveIncomingPeerContact(socket: Socket? = null): ContactEntity? {
        // The contact bound to the socket wins. Only if none is found does the lookup fall back to
        // the connected peer host.
        transport.contactIdForSocket(socket)?.let { contactId ->
            contactRepository.getById(contactId)?.let { return it }
        }
        val host = transport.connectedPeerHost ?: return null
        return contactRepository.findByPeerHost(host)
    }

    suspend fun ensureCryptoForConnectedPeer() {
        // An already bound contact is only refreshed, never replaced by the connected peer.
        if (cryptoContact != null) {
            ensureSessionCrypto()
            return
        }
        val contact = resolveIncomingPeerContact() ?: return
        setCryptoContact(contact)
        connectedContactId = contact.id
        ensureSessionCrypto()
        MeshLog.i("E2E session auto-bound to ${contact.name} (${transport.connectedPeerHost ?: contact.name})")
    }

    private fun localLanIpOrNull(): String? =
        localIp().takeIf { NetworkInfo.isUsableLanIp(it) }

    private suspend fun activeSocketMatchesContact(contact: ContactEntity): Boolean {
        // No active connection means no match.
        val activeHost = transport.connectedPeerHost ?: return false
        val resolved = OnionAddress.hostAndPort(contact.onionAddress, contact.port)
        if (resolved != null &&
            peerHostsMatch(
                activeHost,
                activeHost,
                resolved.first,
            )
        ) {
            return true
        }
        // If the contact's own address gives no match, the stored contact for the active host
        // decides by id.
        val match = contactRepository.findByPeerHost(activeHost)
        return match?.id == contact.id
    }

    fun hasLanCallReachable(contact: ContactEntity): Boolean =
        CallMediaPathResolver.hasLanReachable(
            contact = contact,
            wifiConnected = isWifiConnected(),
            localWifiId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull(),
        )

    fun resolveCallMediaPath(contact: ContactEntity, withVideo: Boolean = false): CallMediaPath =
        CallMediaPathResolver.resolve(
            contact = contact,
            torEnabled = settingsRepository.isTorProxyEnabled,
            wifiConnected = isWifiConnected(),
            localWifiId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull(),
            transport.connectedViaTor,
            privacyMode = settingsRepository.callPrivacyMode,
            calleeUsesVideo = withVideo,
        )

    /**
     * Active means any phase other than IDLE or ENDED. It is false before the call manager is
     * assigned.
     */
    fun isCallActive(): Boolean =
        ::voiceCallManager.isInitialized &&
            voiceCallManager.state.value.phase != CallPhase.IDLE &&
            voiceCallManager.state.value.phase != CallPhase.ENDED

    fun activeCallContactId(): Long? =
        if (isCallActive()) voiceCallManager.state.value.contactId else null

}
