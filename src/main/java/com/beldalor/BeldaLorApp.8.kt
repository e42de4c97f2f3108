package com.beldalor

import android.app.Application
import com.beldalor.data.ContactRepository
import com.beldalor.data.GroupRepository
import com.beldalor.messaging.GroupOutboxProcessor
import kotlinx.coroutines.delay

class BeldaLorApp : Application() {
    lateinit var groupRepository: GroupRepository

    lateinit var contactRepository: ContactRepository
        private set

    lateinit var groupOutboxProcessor: GroupOutboxProcessor
        private set

    private var activeChatContactId: Long? = null

    /** Opens outbound connection and waits until bind completes (best-effort). */
    suspend fun ensureConnected(contactId: Long): Boolean {
        // An unknown contact returns false without any connection attempt.
        val contact = contactRepository.getById(contactId) ?: return false
        // Already bound with an open socket: returns true without connecting again.
        if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) return true
        if (settingsRepository.isTorProxyEnabled()) {
            awaitTorSocksReady()
        }
        attemptOutboundConnect(contact)
        return waitForPeerBind(contactId)
    }

    /** Flushes queued group payloads to all accepted members. */
    suspend fun deliverGroupOutgoing(groupId: String) {
        if (settingsRepository.isTorProxyEnabled()) {
            awaitTorSocksReady(timeoutMs = 90_000L)
        }
        val members = groupRepository.getAcceptedMemberContactIds(groupId)
        // This flush runs once before any member connection is attempted.
        groupOutboxProcessor.flushNow()
        for (memberId in members) {
            // Connect to each member in turn and flush the outbox once connected.
            ensureConnectedForDelivery(memberId)
            groupOutboxProcessor.flushNow()
            if (settingsRepository.isTorProxyEnabled()) {
                // With the Tor proxy enabled, each member adds a 3 s pause, so five members add
                // about 15 s on top of the connection attempts.
                delay(3_000L)
            }
        }
    }

    fun isContactLikelyReachable(contactId: Long): Boolean {
        // The open chat's contact counts as reachable whatever the socket state.
        if (activeChatContactId == contactId) return true
        if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) return true
        // No reachability entry for the contact gives false.
        return contactReachabilityManager.reachability.value[contactId]?.isReachable() == true
    }

}
