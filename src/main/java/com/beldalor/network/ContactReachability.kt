package com.beldalor.network

/**
 * Live reachability for a contact.
 */
data class ContactReachability(
    val contactId: Long,
    val isReachable: Boolean,
    val lastSeenMs: Long?,
    val viaWifi: Boolean = false,
    val viaTor: Boolean = false,
    val isEncryptedCapable: Boolean = false,
    val isEncryptedActive: Boolean = false,
    val isActiveSession: Boolean = false,
    val isProbing: Boolean = false,
    val needsOnionRescan: Boolean = false,
    val statusHint: String? = null
)
