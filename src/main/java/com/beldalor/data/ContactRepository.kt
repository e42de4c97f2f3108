/*
 * Keeps the contact records behind ContactDao and decides how LAN and Tor addresses, public keys
 * and per-contact settings are written. Contacts come in from LAN discovery, QR payloads or manual
 * entry. Each path checks key fingerprints and IP uniqueness, then writes through insertContact,
 * which updates the contact holding the same public key instead of adding a duplicate. When the
 * network changes, LAN addresses are replaced by the stored onion address, and LAN discovery can
 * later fill them back in through updateLanEndpointIfNeeded. Avatar files live in AvatarStorage,
 * and their absolute path is stored on the contact row.
 */
package com.beldalor.data

import android.net.Uri

import com.beldalor.crypto.ContactQrPayload
import com.beldalor.crypto.KeyFingerprint
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.db.ContactDao
import com.beldalor.data.db.ContactEntity
import com.beldalor.network.ContactEndpoint
import com.beldalor.network.DiscoveredPeer
import com.beldalor.util.ContactFormEndpoints
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress
import com.beldalor.util.peerHostsMatch

import kotlinx.coroutines.flow.Flow

class ContactRepository(
    private val dao: ContactDao,
    private val avatarStorage: AvatarStorage
) {
    fun observeContacts(): Flow<List<ContactEntity>> = dao.observeAll()

    suspend fun getById(id: Long): ContactEntity? = dao.getById(id)

    fun observeById(id: Long): Flow<ContactEntity?> = dao.observeById(id)

    suspend fun getByIp(ip: String): ContactEntity? = dao.getByIp(ip)

    /**
     * Scans every contact and recomputes each stored key's fingerprint. Contacts without a key, or
     * whose key yields no fingerprint, never match.
     */
    suspend fun findByFingerprint(fingerprint: String): ContactEntity? =
        listAll().firstOrNull { contact ->
            val pk = contact.publicKey ?: return@firstOrNull false
            KeyFingerprint.matches(fingerprint, PublicKeyCodec.fingerprint(pk) ?: return@firstOrNull false)
        }

    /**
     * Tries three lookups in order and returns the first hit: an exact IP row, then peerHostsMatch
     * against each stored IP, then an onion comparison. Reads the full list up to twice.
     */
    suspend fun findByPeerHost(host: String): ContactEntity? {
        dao.getByIp(host)?.let { return it }
        listAll()
            .firstOrNull { contact ->
                peerHostsMatch(host, host, contact.ipAddress)
            }
            ?.let { return it }
        return listAll().firstOrNull { contact ->
            // Stored bare, dialled as `….onion`: both sides compared in the stored form.
            OnionAddress.storageHost(contact.onionAddress)?.equals(OnionAddress.storageHost(host)) == true
        }
    }

    suspend fun listAll(): List<ContactEntity> = dao.listAll()

    suspend fun addFromPeer(peer: DiscoveredPeer): Long {
        val existing = dao.getByIp(peer.ipAddress)
        if (existing == null) {
            val contact = ContactEntity(
                name = peer.name,
                ipAddress = peer.ipAddress,
                port = peer.port,
                lanHint = "${peer.ipAddress}:${peer.port}"
            )
            return dao.insert(contact)
        }
        val hint = "${peer.ipAddress}:${peer.port}"
        if (existing.lanHint != hint || existing.port != peer.port) {
            dao.update(existing.copy(port = peer.port, lanHint = hint))
        }
        return existing.id
    }

    /** Dodaje kontakt z QR (lub aktualizuje istniejący o tym samym kluczu) po sprawdzeniu odcisku klucza publicznego. */
    suspend fun addFromQr(payload: ContactQrPayload, defaultPort: Int = 9090): Result<Long> {
        // A null from normalizeBase64 or fingerprint is treated as an invalid key. The fingerprint
        // is then computed from the key, so a QR whose fingerprint field does not match its own
        // key is rejected before anything is written.
        val key = PublicKeyCodec.normalizeBase64(payload.publicKey)
            ?: return Result.failure(IllegalStateException("Nieprawidłowy klucz w QR"))
        val fp = PublicKeyCodec.fingerprint(key)
            ?: return Result.failure(IllegalStateException("Nieprawidłowy klucz w QR"))
        if (!KeyFingerprint.matches(fp, payload.fingerprint)) {
            return Result.failure(IllegalStateException("Odcisk w QR nie zgadza się z kluczem"))
        }

        val onion = OnionAddress.hostAndPort(payload.onionEndpoint, defaultPort)
        val lan = ContactQrPayload.parseLanEndpoint(payload.lanEndpoint)

        // A LAN endpoint wins, and the onion host is still kept alongside it. Without LAN, the
        // onion host becomes the dialled address and the hint gets a "tor:" prefix. The else
        // branch returns from the whole function.
        val (ip, port, onionHost, lanHint) = when {
            lan != null -> Quadruple(
                lan.first,
                lan.second,
                onion?.first,
                "${lan.first}:${lan.second}"
            )
            onion != null -> Quadruple(
                onion.first,
                onion.second,
                onion.first,
                "tor:${onion.first}:${onion.second}"
            )
            else -> return Result.failure(IllegalStateException("QR musi zawierać adres LAN lub Tor"))
        }

        // QR contacts are passed as verified because the fingerprint check above already passed.
        return insertContact(
            name = payload.name,
            ipAddress = ip,
            port = port,
            publicKey = key,
            onionAddress = onionHost,
            verified = true,
            lanHint = lanHint
        )
    }

    /** Ręczne dodanie: IP LAN, adres .onion lub obie metody naraz. */
    suspend fun addManual(
        name: String,
        ipAddress: String,
        port: Int,
        publicKey: String? = null,
        fingerprint: String? = null,
        onionAddress: String? = null,
        defaultPort: Int = 9090
    ): Result<Long> {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            return Result.failure(IllegalStateException("Podaj nazwę kontaktu"))
        }

        // A blank key counts as no key. A non-blank key that fails to normalize ends the call with
        // a failure.
        val normalizedKey = publicKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
            PublicKeyCodec.normalizeBase64(it)
                ?: return Result.failure(IllegalStateException("Nieprawidłowy klucz publiczny"))
        }
        val fp = fingerprint?.trim()?.takeIf { it.isNotEmpty() }
        // A fingerprint alone cannot be checked. A key without a fingerprint is accepted but stays
        // unverified.
        if (fp != null && normalizedKey == null) {
            return Result.failure(IllegalStateException("Odcisk wymaga klucza publicznego"))
        }
        if (normalizedKey != null && fp != null) {
            val computed = PublicKeyCodec.fingerprint(normalizedKey)
                ?: return Result.failure(IllegalStateException("Nieprawidłowy klucz publiczny"))
            if (!KeyFingerprint.matches(fp, computed)) {
                return Result.failure(IllegalStateException("Odcisk nie zgadza się z kluczem"))
            }
        }

        val onion = OnionAddress.hostAndPort(onionAddress, defaultPort)
        // If hostAndPort cannot parse the input, the normalized form is kept, or failing that the
        // trimmed raw text, so an onion entry that cannot be parsed is still stored next to a LAN
        // IP.
        val onionHost = onion?.first ?: onionAddress?.let { OnionAddress.normalize(it) ?: it.trim().takeIf { s -> s.isNotEmpty() } }

        val (ip, resolvedPort, resolvedOnion, lanHint, verified) = when {
            ipAddress.trim().isNotEmpty() -> Quintuple(
                ipAddress.trim(),
                port,
                onionHost,
                "${ipAddress.trim()}:$port",
                normalizedKey != null && fp != null
            )
            onion != null -> Quintuple(
                onion.first,
                onion.second,
                onion.first,
                "tor:${onion.first}:${onion.second}",
                normalizedKey != null && fp != null
            )
            else -> return Result.failure(IllegalStateException("Podaj adres LAN (IP) lub Tor (.onion)"))
        }

        return insertContact(
            name = trimmedName,
            ipAddress = ip,
            port = resolvedPort,
            publicKey = normalizedKey,
            onionAddress = resolvedOnion,
            verified = verified && normalizedKey != null,
            lanHint = lanHint
        )
    }

    /**
     * Used only to destructure the when results in addFromQr; it has no meaning outside those
     * calls.
     */
    private data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )

    private data class Quintuple<A, B, C, D, E>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
        val fifth: E
    )

    /**
     * Acts as an upsert keyed by public key. If the key already belongs to a contact, that row is
     * updated in place, unless a different contact holds the target IP. Without a key match, an IP
     * already in use fails and a new row is inserted.
     */
    private suspend fun insertContact(
        name: String,
        ipAddress: String,
        port: Int,
        publicKey: String?,
        onionAddress: String?,
        verified: Boolean,
        lanHint: String? = null
    ): Result<Long> {
        val ip = ipAddress.trim()
        val hint = lanHint ?: "$ip:$port"
        publicKey?.let { key ->
            dao.getByPublicKey(key)?.let { existing ->
                if (dao.getByIp(ip)?.let { it.id != existing.id } == true) {
                    return Result.failure(IllegalStateException("Kontakt z tym IP już istnieje"))
                }
                dao.update(
                    existing.copy(
                        name = name.trim(),
                        ipAddress = ip,
                        port = port,
                        onionAddress = onionAddress ?: existing.onionAddress,
                        lanHint = hint,
                        verified = verified && key.isNotEmpty() || existing.verified
                    )
                )
                MeshLog.i("Contact ${name.trim()}: zaktualizowano z QR (id=${existing.id})")
                return Result.success(existing.id)
            }
        }

        if (dao.getByIp(ip) != null) {
            return Result.failure(IllegalStateException("Kontakt z tym IP już istnieje"))
        }

        val contact = ContactEntity(
            name = name.trim(),
            ipAddress = ip,
            port = port,
            publicKey = publicKey,
            onionAddress = onionAddress,
            lanHint = hint,
            verified = verified && publicKey != null
        )
        return Result.success(dao.insert(contact))
    }

    suspend fun update(contact: ContactEntity) {
        dao.update(contact)
    }

    /**
     * Uzupełnia adres LAN kontaktu (m.in. kontaktów tylko-Tor) i zapisuje lanNetworkId.
     */
    suspend fun updateLanEndpointIfNeeded(
        contactId: Long,
        lanIp: String,
        port: Int,
        networkId: String? = null
    ): Boolean {
        if (!NetworkInfo.isUsableLanIp(lanIp)) return false
        val contact = dao.getById(contactId) ?: return false
        val onionOnly = ContactEndpoint.isTorOnlyContact(contact)
        // A contact that is not Tor-only and already has this exact IP, port and network needs no
        // write.
        if (!onionOnly && contact.ipAddress == lanIp && contact.port == port &&
            contact.lanNetworkId == networkId
        ) return false
        // A contact that is not Tor-only can only have its port and network refreshed on the same
        // IP. Only Tor-only contacts get a new address.
        if (!onionOnly && contact.ipAddress != lanIp) {
            return false // kontakt z własnym IP LAN — nie podmieniaj go na inny adres
        }

        // Refuses to take an IP that already belongs to another contact, which keeps IPs unique
        // across rows.
        val existing = dao.getByIp(lanIp)
        if (existing != null && existing.id != contactId) return false

        dao.update(
            contact.copy(
                ipAddress = lanIp,
                port = port,
                lanHint = "$lanIp:$port",
                lanNetworkId = networkId
            )
        )
        MeshLog.i(
            "Contact ${contact.name}: LAN uzupełniony → $lanIp:$port (sieć $networkId)"
        )
        return true
    }

    /** Zapisuje ID sieci dla potwierdzonego LAN. */
    suspend fun markLanVerified(contactId: Long, networkId: String?) {
        if (networkId.isNullOrBlank()) return
        val contact = dao.getById(contactId) ?: return
        if (contact.lanNetworkId == networkId) return
        dao.update(contact.copy(lanNetworkId = networkId))
        MeshLog.i("Contact ${contact.name}: LAN zweryfikowany w sieci $networkId")
    }

    /** Po zmianie sieci — unieważnij LAN, zostaw Tor. */
    suspend fun invalidateStaleLanEndpoints(currentNetworkId: String?) {
        // Skips contacts already confirmed on the current network. A null current network skips
        // none, so every learned LAN address counts as stale.
        listAll().forEach { contact ->
            val lanOnCurrentNet = currentNetworkId != null &&
                contact.lanNetworkId == currentNetworkId
            if (lanOnCurrentNet) return@forEach

            val hasLearnedLan = contact.lanNetworkId != null
            // A contact with an onion address whose dialled host is not an onion host is currently
            // using a LAN address learned for it.
            val usingLearnedLan = contact.onionAddress != null &&
                !OnionAddress.isOnionHost(contact.ipAddress)
            if (!hasLearnedLan && !usingLearnedLan) return@forEach

            if (contact.onionAddress != null) {
                dao.update(
                    contact.copy(
                        ipAddress = contact.onionAddress,
                        lanHint = "tor:${contact.onionAddress}:${contact.port}",
                        lanNetworkId = null
                    )
                )
                MeshLog.i("Contact ${contact.name}: LAN unieważniony — powrót do Tor")
            } else if (hasLearnedLan) {
                dao.update(contact.copy(lanNetworkId = null))
            }
        }
    }

    /**
     * Kontakt tylko-Tor pasujący do peera z LAN (po nazwie lub jedyny) → uzupełnij IP.
     */
    suspend fun mergeDiscoveredPeer(peer: DiscoveredPeer): Boolean {
        // Tor-only here means the dialled host is an onion host or the hint starts with "tor:". A
        // case-insensitive name match wins. Otherwise the peer is merged only when exactly one
        // Tor-only contact exists.
        val torOnly = listAll().filter { contact ->
            OnionAddress.isOnionHost(contact.ipAddress) || contact.lanHint?.startsWith("tor:") == true
        }
        val target = when {
            torOnly.isEmpty() -> null
            torOnly.any { it.name.equals(peer.name, ignoreCase = true) } ->
                torOnly.first { it.name.equals(peer.name, ignoreCase = true) }
            torOnly.size == 1 -> torOnly.first()
            else -> null
        } ?: return false
        // Passes no network id, so a successful merge leaves lanNetworkId null. All the checks in
        // updateLanEndpointIfNeeded still apply.
        return updateLanEndpointIfNeeded(target.id, peer.ipAddress, peer.port)
    }

    /**
     * Uses the same selection as mergeDiscoveredPeer without writing. singleOrNull returns null
     * when several Tor-only contacts exist and none has a matching name.
     */
    suspend fun findTorOnlyContactForLanPeer(peerName: String): ContactEntity? {
        val torOnly = listAll().filter { contact ->
            OnionAddress.isOnionHost(contact.ipAddress) || contact.lanHint?.startsWith("tor:") == true
        }
        if (torOnly.isEmpty()) return null
        return torOnly.firstOrNull { it.name.equals(peerName, ignoreCase = true) } ?: torOnly.singleOrNull()
    }

    suspend fun rename(id: Long, name: String): Result<ContactEntity> {
        val contact = dao.getById(id)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))
        // Names are stored trimmed, and a blank name after trimming is rejected.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            return Result.failure(IllegalStateException("Podaj nazwę kontaktu"))
        }
        val updated = contact.copy(name = trimmed)
        dao.update(updated)
        return Result.success(updated)
    }

    suspend fun updateDetails(
        id: Long,
        name: String,
        lanIp: String?,
        port: Int,
        onionInput: String?,
        publicKey: String? = null,
        verified: Boolean = false
    ): Result<ContactEntity> {
        val contact = dao.getById(id)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))

        if (name.trim().isEmpty()) {
            return Result.failure(IllegalStateException("Podaj nazwę kontaktu"))
        }

        // Only the "invalid_lan_ip" error gets its own message. Every other resolve failure is
        // reported as a missing LAN or Tor address.
        val endpoints = ContactFormEndpoints.resolve(lanIp.orEmpty(), port, onionInput.orEmpty()).getOrElse { e ->
            return Result.failure(
                if (e.message == "invalid_lan_ip") {
                    IllegalStateException("Nieprawidłowy adres IP w sieci LAN")
                } else {
                    IllegalStateException("Podaj adres LAN (IP) lub Tor (.onion)")
                }
            )
        }

        // The IP may stay on this contact but must not belong to another one.
        dao.getByIp(endpoints.ipAddress)?.let { existing ->
            if (existing.id != id) {
                return Result.failure(IllegalStateException("Inny kontakt ma ten adres IP"))
            }
        }

        // A blank key here clears the stored key, and with it the verified flag, since the key is
        // replaced rather than merged.
        val normalizedKey = publicKey?.trim()?.takeIf { it.isNotEmpty() }?.let {
            PublicKeyCodec.normalizeBase64(it)
                ?: return Result.failure(IllegalStateException("Nieprawidłowy klucz publiczny"))
        }
        if (normalizedKey != null) {
            dao.getByPublicKey(normalizedKey)?.let { existing ->
                if (existing.id != id) {
                    return Result.failure(IllegalStateException("Inny kontakt ma ten klucz publiczny"))
                }
            }
        }

        val updated = contact.copy(
            name = name.trim(),
            ipAddress = endpoints.ipAddress,
            port = endpoints.port,
            publicKey = normalizedKey,
            onionAddress = endpoints.onionAddress,
            lanHint = endpoints.lanHint,
            verified = verified && normalizedKey != null
        )
        dao.update(updated)
        return Result.success(updated)
    }

    suspend fun setAvatar(contactId: Long, uri: Uri): Result<ContactEntity> {
        val contact = dao.getById(contactId)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))
        // A null from copyFromUri is reported as a failure before the row is touched. On success
        // the row stores the file's absolute path.
        val file = avatarStorage.copyFromUri(contactId, uri)
            ?: return Result.failure(IllegalStateException("Nie udało się zapisać avatara"))
        val updated = contact.copy(avatarPath = file.absolutePath)
        dao.update(updated)
        return Result.success(updated)
    }

    suspend fun clearAvatar(contactId: Long): Result<ContactEntity> {
        val contact = dao.getById(contactId)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))
        // The avatar file is deleted before the path is cleared.
        avatarStorage.deleteAvatar(contactId)
        val updated = contact.copy(avatarPath = null)
        dao.update(updated)
        return Result.success(updated)
    }

    suspend fun delete(id: Long) {
        // The avatar is removed first, while the contact id still identifies its file.
        avatarStorage.deleteAvatar(id)
        dao.deleteById(id)
    }

    suspend fun setAutoDeleteSeconds(contactId: Long, seconds: Long): Result<ContactEntity> {
        val contact = dao.getById(contactId)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))
        // Negative values are stored as 0.
        val updated = contact.copy(autoDeleteSeconds = seconds.coerceAtLeast(0L))
        dao.update(updated)
        return Result.success(updated)
    }

    suspend fun setCompressImages(contactId: Long, compress: Boolean): Result<ContactEntity> {
        val contact = dao.getById(contactId)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))
        val updated = contact.copy(compressImages = compress)
        dao.update(updated)
        return Result.success(updated)
    }

    suspend fun setNotificationsMuted(contactId: Long, muted: Boolean): Result<ContactEntity> {
        val contact = dao.getById(contactId)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))
        val updated = contact.copy(
            notificationsMuted = muted,
            notificationsMutedUntil = if (muted) -1L else 0L
        )
        dao.update(updated)
        return Result.success(updated)
    }

    /** @param until 0 = przywrócono, -1 = wyciszenie na stałe */
    suspend fun setNotificationsMutedUntil(contactId: Long, until: Long): Result<ContactEntity> {
        val contact = dao.getById(contactId)
            ?: return Result.failure(IllegalStateException("Kontakt nie istnieje"))
        // Only -1 sets the muted flag. A positive timestamp is stored with the flag false, so that
        // muting depends on the stored until value.
        val updated = contact.copy(
            notificationsMuted = until == -1L,
            notificationsMutedUntil = until
        )
        dao.update(updated)
        return Result.success(updated)
    }

    /** Migracja: globalne ustawienie auto-delete przechodzi na kontakty bez własnego ustawienia. */
    suspend fun applyLegacyAutoDeleteToAllContacts(seconds: Long) {
        // A non-positive legacy value changes nothing. Only contacts still at 0 receive it, so
        // per-contact settings already chosen are left alone.
        if (seconds <= 0L) return
        listAll().forEach { contact ->
            if (contact.autoDeleteSeconds == 0L) {
                dao.update(contact.copy(autoDeleteSeconds = seconds))
            }
        }
    }
}
