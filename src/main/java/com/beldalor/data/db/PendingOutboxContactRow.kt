package com.beldalor.data.db

/** A contact with due outgoing messages and the timestamp of its oldest one. */
data class PendingOutboxContactRow(
    val contactId: Long,
    val oldestPendingMs: Long,
)
