package com.beldalor.data

/** The newest message of a contact as the contacts list shows it. */
data class ContactLastMessageSummary(
    val preview: String,
    val timestamp: Long,
)
