package com.beldalor

import android.app.Application
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.ContactRepository
import com.beldalor.data.db.ContactEntity
import com.beldalor.network.ConnectionResult
import com.beldalor.network.ContactEndpoint
import com.beldalor.network.LanTransport
import com.beldalor.util.MeshLog
import com.beldalor.util.PeerAddress

class BeldaLorApp : Application() {
    lateinit var contactRepository: ContactRepository
        private set

    lateinit var transport: LanTransport
        private set

    private var connectedContactId: Long? = null


    /*
     * Outbound connection path: picks usable routes to a contact, reuses or switches
     * the active peer session, and tries each endpoint in turn until one connects.
     */
    suspend fun connectToContact(contact: ContactEntity): ConnectionResult {
        // With the Tor proxy on, a contact with neither an onion route nor a usable LAN route has
        // no path at all.
        if (settingsRepository.isTorProxyEnabled() &&
            !ContactEndpoint.canUseTor(contact) &&
            !ContactEndpoint.hasUsableLan(contact)
        ) {
            return ConnectionResult(
                success = false,
                errorMessage = getString(R.string.error_tor_no_onion, contact.name)
            )
        }

        // Reload the contact so routes come from its latest stored state. Fall back to the passed
        // copy if it is no longer stored.
        val fresh = contactRepository.getById(contact.id) ?: contact
        val endpoints = ContactEndpoint.resolveAll(
            contact = fresh,
            torProxyEnabled = settingsRepository.isTorProxyEnabled(),
            wifiConnected = isWifiConnected(),
            wifiNetworkId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull()
        )
        if (endpoints.isEmpty()) {
            return ConnectionResult(
                success = false,
                errorMessage = getString(R.string.error_no_path, fresh.name)
            )
        }

        MeshLog.i("Session: outbound ${fresh.name} paths=${endpoints.joinToString { it.modeLabel }}")

        // The active contact and crypto contact are switched to this contact before any early
        // return below, so even a reused or refused session leaves them pointing here.
        connectedContactId = fresh.id
        setCryptoContact(fresh)

        if (transport.isConnected.value && transport.activePeerSocketOpen()) {
            val bound = transport.boundContactId
            when {
                bound == fresh.id -> {
                    return ConnectionResult(
                        success = true,
                        viaTor = transport.connectedViaTor
                    )
                }
                // An unbound socket is kept only if it matches this contact. Otherwise it is left
                // open and an outbound dial is attempted without disconnecting it.
                bound == null -> {
                    if (activeSocketMatchesContact(fresh)) {
                        transport.bindContact(fresh.id)
                        MeshLog.i("Reusing inbound session for ${fresh.name}")
                        return ConnectionResult(
                            success = true,
                            viaTor = transport.connectedViaTor
                        )
                    }
                    if (transport.connectedViaTor) {
                        MeshLog.i("Inbound Tor unbound — trying outbound to ${fresh.name}")
                    }
                }
                bound != fresh.id -> {
                    if (contactsSharePeer(bound, fresh.id)) {
                        transport.bindContact(fresh.id)
                        MeshLog.i("Ten sam peer — ponowne użycie sesji (${fresh.name})")
                        return ConnectionResult(
                            success = true,
                            viaTor = transport.connectedViaTor
                        )
                    }
                    val voiceContactId = activeCallContactId()
                    // A voice call on the bound peer must not be cut. This reports success while
                    // staying on the other contact's session.
                    if (voiceContactId != null &&
                        (voiceContactId == bound || contactsSharePeer(voiceContactId, bound))
                    ) {
                        MeshLog.i("Połączenie głosowe — nie przełączam sesji (żądanie: ${fresh.name})")
                        return ConnectionResult(
                            success = true,
                            viaTor = transport.connectedViaTor
                        )
                    }
                    // The session is bound to a different contact here, so this returns a failure
                    // with the transfer-in-progress message.
                    if (isTransferLocked() || isCallActive()) {
                        MeshLog.i(
                            "Transfer/połączenie w toku — nie przełączam z $bound na ${fresh.name}"
                        )
                        return ConnectionResult(
                            success = bound == fresh.id,
                            errorMessage = if (bound != fresh.id) {
                                getString(R.string.error_transfer_in_progress)
                            } else {
                                null
                            },
                            viaTor = transport.connectedViaTor
                        )
                    }
                    MeshLog.i("Switching peer: $bound -> ${fresh.id}")
                    transport.disconnect()
                }
            }
        }

        // This catches an open socket that the branch above did not reuse, for example when it is
        // unbound. It is never torn down while a transfer or call runs.
        if ((isTransferLocked() || isCallActive()) && transport.activePeerSocketOpen()) {
            MeshLog.i("Transfer/połączenie w toku — ponawiam bez zmiany trasy")
            return ConnectionResult(
                success = transport.boundContactId == fresh.id,
                errorMessage = if (transport.boundContactId != fresh.id) {
                    getString(R.string.error_transfer_in_progress)
                } else {
                    null
                },
                viaTor = transport.connectedViaTor
            )
        }

        var lastError = ""
        var lastVia = false
        // Endpoints are tried in the order resolveAll returns them, and the first success wins.
        // Because the list is non-empty, a full failure reports the last endpoint's error and
        // route.
        for (endpoint in endpoints) {
            lastVia = endpoint.viaTor
            if (endpoint.viaTor) {
                ensureTorForSession()
                // This waits up to 12000 ms (12 s) for the Tor SOCKS proxy. On timeout the
                // endpoint is skipped, not failed outright.
                if (!awaitTorSocksReady(12000L)) {
                    MeshLog.w("Session: SOCKS niedostępny — czekam na Tor")
                    lastError = getString(R.string.error_tor_not_ready)
                    continue
                }
            }
            val socks = if (endpoint.viaTor) torProxyOrNull() else null
            // This is null when no public key is stored.
            val expectedFp = fresh.publicKey?.let { PublicKeyCodec.fingerprint(it) }
            MeshLog.i(
                "Connecting to ${fresh.name} via ${endpoint.modeLabel} " +
                    "(${endpoint.host}:${endpoint.port})"
            )
            val ok = transport.connect(
                PeerAddress(endpoint.host, endpoint.port),
                socks,
                expectedFp
            )
            if (ok) {
                transport.bindContact(fresh.id)
                // Only a direct connection marks LAN as verified, keyed to the current Wi-Fi
                // network.
                if (!endpoint.viaTor) {
                    contactRepository.markLanVerified(fresh.id, currentWifiNetworkId())
                }
                outboxProcessor.scheduleFlush(fresh.id, true)
                return ConnectionResult(success = true, viaTor = endpoint.viaTor)
            }
            lastError = if (endpoint.viaTor) {
                getString(R.string.error_tor_connect_failed)
            } else {
                getString(R.string.error_wifi_connect_failed, endpoint.host, endpoint.port)
            }
        }

        return ConnectionResult(success = false, errorMessage = lastError, viaTor = lastVia)
    }

}
