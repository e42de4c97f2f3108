package com.beldalor

import android.app.Application
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.ContactRepository
import com.beldalor.data.db.ContactEntity
import com.beldalor.messaging.TransferDirection
import com.beldalor.network.ContactEndpoint
import com.beldalor.network.SocksProxy
import com.beldalor.util.MeshLog
import com.beldalor.util.OnionAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BeldaLorApp : Application() {

    lateinit var contactRepository: ContactRepository
        private set

    private val sessionEstablishMutex = Mutex()

    /** Połączenia z tego samego urządzenia (peer) nie blokują outbound. */
    suspend fun contactsSharePeer(idA: Long, idB: Long): Boolean {
        if (idA == idB) return true
        val a = contactRepository.getById(idA) ?: return false
        val b = contactRepository.getById(idB) ?: return false
        val fpA = a.publicKey?.let { PublicKeyCodec.fingerprint(it) }
        val fpB = b.publicKey?.let { PublicKeyCodec.fingerprint(it) }
        // A blank or missing fingerprint never counts as a match, so two contacts without keys are
        // not treated as one peer.
        if (!fpA.isNullOrBlank() && fpA == fpB) return true
        val onionA = OnionAddress.normalize(a.onionAddress)
        val onionB = OnionAddress.normalize(b.onionAddress)
        // A null normalized onion address never matches.
        return onionA != null && onionA == onionB
    }

    fun resolveEndpoint(contact: ContactEntity): com.beldalor.network.ResolvedEndpoint =
        ContactEndpoint.resolve(
            contact = contact,
            torEnabled = settingsRepository.isTorProxyEnabled(),
            wifiConnected = isWifiConnected(),
            currentWifiNetworkId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull()
        )

    fun torProxyOrNull(): SocksProxy? {
        if (!settingsRepository.isTorProxyEnabled()) return null
        val (host, port) = embeddedTorManager.socksProxyOrNull() ?: return null
        return SocksProxy(host, port)
    }

    fun isEmbeddedTorReady(): Boolean = embeddedTorManager.isSocksReady()

    /** Uruchamia Tor (jeśli potrzebny) i czeka na SOCKS. */
    suspend fun awaitTorSocksReady(timeoutMs: Long = 30_000): Boolean {
        // With Tor disabled there is nothing to wait for, so this reports ready.
        if (!settingsRepository.isTorProxyEnabled()) return true
        ensureTorForSession()
        return embeddedTorManager.awaitSocksReady(timeoutMs)
    }

    private suspend fun attemptOutboundConnect(contact: ContactEntity) {
        withContext(Dispatchers.IO) {
            // The mutex serializes connection attempts, so two callers cannot both pass the checks
            // below and open parallel sessions.
            sessionEstablishMutex.withLock {
                if (isTransferLocked()) {
                    val blockedByTransfer =
                        transferProgressTracker.getProgress().value.values.any {
                            it.direction == TransferDirection.OUTGOING &&
                                it.contactId != contact.id
                        }
                    if (blockedByTransfer) {
                        MeshLog.i("Transfer aktywny — pomijam outbound do ${contact.name}")
                        return@withContext
                    }
                }
                // The socket is already bound to this contact and open, so reconnecting would only
                // replace a working session.
                if (transport.boundContactId == contact.id && transport.activePeerSocketOpen()) {
                    return@withContext
                }
                val callPeer = activeCallContactId()
                if (callPeer != null &&
                    transport.activePeerSocketOpen() &&
                    contact.id != callPeer
                ) {
                    // During a call with another contact, the connect is allowed only when both
                    // contacts resolve to the same peer.
                    val samePeer = contactsSharePeer(contact.id, callPeer)
                    if (!samePeer) {
                        MeshLog.i("Połączenie głosowe — pomijam outbound do ${contact.name}")
                        return@withContext
                    }
                }
                connectToContact(contact)
            }
        }
    }
}
