/*
 * Online flag and last-seen time for a contact; lastSeenMs may be null.
 */
package com.beldalor.network

data class ContactPresence(
    val contactId: Long,
    val isOnline: Boolean,
    val lastSeenMs: Long?
)
