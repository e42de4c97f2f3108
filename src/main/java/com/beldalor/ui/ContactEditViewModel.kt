/*
 * Loads one contact, chosen by the id in saved state, into a StateFlow of editable form fields,
 * and writes the edited fields back through the app's contact repository. The UI changes fields
 * only through the update methods; editing the public key or the typed fingerprint recomputes
 * whether the two agree. Save reads originalPublicKey and wasVerified, which are set only after
 * the contact finishes loading in init. If save runs before that load completes, any non-blank key
 * counts as changed and unverified. Avatar, save and delete calls run in viewModelScope, and their
 * failures are reported in the same error field.
 */
package com.beldalor.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.crypto.KeyFingerprint
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.util.ContactFormEndpoints
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ContactEditViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {

    private val app = application as BeldaLorApp
    /**
     * A missing argument becomes 0L, and that id is then used for every repository call.
     */
    private val contactId: Long = savedStateHandle.get<Long>("contactId") ?: 0L

    private val _state = MutableStateFlow(ContactEditUiState())
    val state: StateFlow<ContactEditUiState> = _state.asStateFlow()

    /**
     * This is the baseline from the load. Save compares the edited key against it to tell whether
     * the key changed and whether a fingerprint check is needed.
     */
    private var originalPublicKey: String = ""
    private var wasVerified: Boolean = false

    init {
        viewModelScope.launch {
            val contact = app.contactRepository.getById(contactId)
            if (contact == null) {
                _state.update { it.copy(error = app.getString(R.string.error_contact_not_found)) }
                return@launch
            }
            originalPublicKey = contact.publicKey.orEmpty()
            wasVerified = contact.verified
            val endpoints = ContactFormEndpoints.fromEntity(contact)
            // fingerprintMatches starts as true only for a verified contact that has a key.
            // Otherwise it stays null, meaning there is no verdict yet.
            _state.update {
                it.copy(
                    contact = contact,
                    name = contact.name,
                    ipAddress = endpoints.lanIp,
                    port = endpoints.port.toString(),
                    publicKey = contact.publicKey.orEmpty(),
                    onionAddress = endpoints.onionDisplay,
                    keyFingerprint = contact.publicKey?.let(PublicKeyCodec::fingerprint),
                    fingerprintMatches = if (contact.verified && contact.publicKey != null) true else null,
                )
            }
        }
    }

    fun updateName(value: String) = _state.update { it.copy(name = value, error = null) }
    fun updateIp(value: String) = _state.update { it.copy(ipAddress = value, error = null) }
    fun updatePort(value: String) = _state.update { it.copy(port = value, error = null) }
    /**
     * The fingerprint is null when the text does not parse as a key. The match is recomputed
     * against any fingerprint already typed, so the two fields can be filled in either order.
     * Unlike the other updaters, this one sets error to the key's validation message instead of
     * clearing it.
     */
    fun updatePublicKey(value: String) {
        val fp = PublicKeyCodec.fingerprint(value)
        val keyError = publicKeyInputError(value)
        _state.update {
            it.copy(
                publicKey = value,
                keyFingerprint = fp,
                fingerprintMatches = computeFingerprintMatch(fp, it.verifyFingerprint),
                error = keyError,
            )
        }
    }
    fun updateOnionAddress(value: String) = _state.update { it.copy(onionAddress = value, error = null) }
    /**
     * The match uses the keyFingerprint already in state, which is the last value set by the load,
     * updatePublicKey or a successful save.
     */
    fun updateVerifyFingerprint(value: String) = _state.update {
        it.copy(
            verifyFingerprint = value,
            fingerprintMatches = computeFingerprintMatch(it.keyFingerprint, value),
            error = null,
        )
    }

    fun showDeleteDialog() = _state.update { it.copy(showDeleteDialog = true) }
    fun hideDeleteDialog() = _state.update { it.copy(showDeleteDialog = false) }

    fun setAvatar(uri: Uri) {
        viewModelScope.launch {
            app.contactRepository.setAvatar(contactId, uri)
                .onSuccess { updated ->
                    _state.update { it.copy(contact = updated, error = null) }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
        }
    }

    fun clearAvatar() {
        viewModelScope.launch {
            app.contactRepository.clearAvatar(contactId)
                .onSuccess { updated ->
                    _state.update { it.copy(contact = updated) }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
        }
    }

    /**
     * The checks run in order and stop at the first failure: name and a numeric port, then at
     * least one endpoint, then key format, then the fingerprint. For example, port "80a" gives a
     * null port and the fill-name error, even when the name is filled in.
     */
    fun save(onSaved: () -> Unit) {
        // This snapshot is what gets written, so edits made after save is called are not included.
        val s = _state.value
        val port = s.port.toIntOrNull()
        if (s.name.isBlank() || port == null) {
            _state.update { it.copy(error = app.getString(R.string.error_fill_name_endpoint)) }
            return
        }
        if (s.ipAddress.isBlank() && s.onionAddress.isBlank()) {
            _state.update { it.copy(error = app.getString(R.string.error_lan_or_tor_required)) }
            return
        }
        val keyError = publicKeyInputError(s.publicKey)
        if (s.publicKey.isNotBlank() && keyError != null) {
            _state.update { it.copy(error = keyError) }
            return
        }
        // Both sides are trimmed, so a key that differs only in surrounding whitespace counts as
        // unchanged.
        val keyChanged = s.publicKey.trim() != originalPublicKey.trim()
        // A new or not yet verified key must be confirmed by typing its fingerprint.
        val needsFingerprintCheck = s.publicKey.isNotBlank() && (keyChanged || !wasVerified)
        if (needsFingerprintCheck) {
            if (s.verifyFingerprint.isBlank()) {
                _state.update { it.copy(error = app.getString(R.string.error_type_fingerprint)) }
                return
            }
            if (s.fingerprintMatches != true) {
                _state.update { it.copy(error = app.getString(R.string.error_fingerprint_mismatch)) }
                return
            }
        }
        // Verification survives only with a key. It holds if the key was verified and is
        // unchanged, or if the typed fingerprint matched. For example, a verified contact whose
        // key is cleared is saved as unverified.
        val keepVerified = s.publicKey.isNotBlank() && (
            (wasVerified && !keyChanged) || s.fingerprintMatches == true
            )
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, error = null) }
            app.contactRepository.updateDetails(
                id = contactId,
                name = s.name,
                lanIp = s.ipAddress,
                port = port,
                onionInput = s.onionAddress,
                publicKey = s.publicKey.ifBlank { null },
                verified = keepVerified,
            ).onSuccess { updated ->
                _state.update {
                    // The fingerprint is refreshed from the stored key, while the typed
                    // fingerprint and its match result are left as they were.
                    it.copy(
                        contact = updated,
                        keyFingerprint = updated.publicKey?.let(PublicKeyCodec::fingerprint),
                        isSaving = false,
                    )
                }
                // onSaved runs only on success, after the state update.
                onSaved()
            }.onFailure { e ->
                _state.update { it.copy(isSaving = false, error = e.message) }
            }
        }
    }

    /**
     * onDeleted runs once the repository call returns; nothing it returns is examined.
     */
    fun delete(onDeleted: () -> Unit) {
        viewModelScope.launch {
            app.contactRepository.delete(contactId)
            onDeleted()
        }
    }

    /**
     * Null means there is nothing to compare. Save treats null the same as a mismatch, because it
     * requires exactly true.
     */
    private fun computeFingerprintMatch(computed: String?, entered: String): Boolean? {
        if (computed == null || entered.isBlank()) return null
        return KeyFingerprint.matches(computed, entered)
    }

    /**
     * A blank value is allowed. Text that looks like a fingerprint is rejected before any parsing
     * is tried, and anything else must parse to a fingerprint to be accepted.
     */
    private fun publicKeyInputError(value: String): String? {
        if (value.isBlank()) return null
        if (KeyFingerprint.looksLikeFingerprint(value)) {
            return app.getString(R.string.error_fingerprint_not_key)
        }
        if (PublicKeyCodec.fingerprint(value) == null) {
            return app.getString(R.string.error_invalid_public_key)
        }
        return null
    }
}
