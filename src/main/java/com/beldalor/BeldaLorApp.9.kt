package com.beldalor

import android.app.Application
import com.beldalor.data.ContactRepository
import com.beldalor.messaging.DeliveryConnectMode
import com.beldalor.messaging.DeliveryConnectOptions
import com.beldalor.network.ContactEndpoint
import com.beldalor.util.MeshLog

class BeldaLorApp : Application() {
    companion object {

        private const val INTERACTIVE_TOR_DELIVERY_BIND_MS = 60_000L

        private const val INTERACTIVE_LAN_DELIVERY_BIND_MS = 45_000L

        private const val OA3_TOR_DELIVERY_BIND_MS = 120_000L
    }

    private var activeChatContactId: Long? = null

    lateinit var contactRepository: ContactRepository
        private set

    suspend fun ensureConnectedForDelivery(
        contactId: Long,
        options: DeliveryConnectOptions,
    ): Boolean {
        val contact = contactRepository.getById(contactId) ?: return false
        if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) {
            return true
        }

        // An outgoing transfer to a different contact takes priority, and this delivery gives up
        // without starting a connect. A transfer to this same contact does not block it.
        activeOutgoingTransferContactId()?.let { transferForId ->
            if (transferForId != contactId) {
                val transferPeer = contactRepository.getById(transferForId)?.name
                MeshLog.i("Session: transfer do $transferPeer — pomijam ${contact.name}")
                return false
            }
        }

        val torDelivery = settingsRepository.isTorProxyEnabled() &&
            ContactEndpoint.canUseTor(contact)

        // Background outbox skips contacts that are not expected to be online.
        if (options.mode == DeliveryConnectMode.BACKGROUND && !isContactLikelyReachable(contactId)) {
            MeshLog.i("Session: pomijam ${contact.name} (offline, outbox w tle)")
            return false
        }

        val delayBind = resolveDeliveryConnectTimeout(
            contactId = contactId,
            torDelivery = torDelivery,
            options = options,
        )
        // Zero means no bind window is allowed for this contact, so the connect attempt is skipped
        // entirely.
        if (delayBind <= 0L) return false

        when (options.mode) {
            DeliveryConnectMode.BACKGROUND -> {
                if (torDelivery) {
                    // Background delivery waits at most 8 s for the Tor SOCKS proxy.
                    awaitTorSocksReady(timeoutMs = 8_000L)
                }
            }
            DeliveryConnectMode.USER_INITIATED -> {
                if (torDelivery) {
                    awaitTorSocksReady()
                }
            }
        }

        attemptOutboundConnect(contact)

        return waitForPeerBind(
            contactId = contactId,
            timeoutMs = delayBind,
        )
    }

    private fun resolveDeliveryConnectTimeout(
        contactId: Long,
        torDelivery: Boolean,
        options: DeliveryConnectOptions,
    ): Long = when (options.mode) {
        DeliveryConnectMode.BACKGROUND -> {
            // In the background, the contact in the active chat gets the full interactive window:
            // 60 s over Tor, 45 s over LAN.
            if (activeChatContactId == contactId) {
                if (torDelivery) INTERACTIVE_TOR_DELIVERY_BIND_MS else INTERACTIVE_LAN_DELIVERY_BIND_MS
            } else if (isContactLikelyReachable(contactId)) {
                if (torDelivery) 20_000L else 12_000L
            } else {
                0L
            }
        }
        DeliveryConnectMode.USER_INITIATED -> when {
            // Checked before the plain Tor case, so an active automation hold raises the Tor
            // window from 60 s to 120 s.
            torDelivery && isAutomationHoldActive() -> OA3_TOR_DELIVERY_BIND_MS
            torDelivery -> INTERACTIVE_TOR_DELIVERY_BIND_MS
            else -> INTERACTIVE_LAN_DELIVERY_BIND_MS
        }
    }
}
