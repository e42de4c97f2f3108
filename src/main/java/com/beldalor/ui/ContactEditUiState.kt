/*
 * Immutable state for editing a contact: an optional stored ContactEntity, the form's text fields,
 * the fingerprint check, saving and delete-dialog flags, and an error.
 */
package com.beldalor.ui

import com.beldalor.data.db.ContactEntity

/**
 * Every field has a default, so ContactEditUiState() gives a blank form with no contact; port is
 * held as a String like the other inputs.
 */
data class ContactEditUiState(
    val contact: ContactEntity? = null,
    val name: String = "",
    val ipAddress: String = "",
    val port: String = "",
    val publicKey: String = "",
    val verifyFingerprint: String = "",
    val onionAddress: String = "",
    val keyFingerprint: String? = null,
    val fingerprintMatches: Boolean? = null,
    val isSaving: Boolean = false,
    val showDeleteDialog: Boolean = false,
    val error: String? = null,
)
