package com.beldalor.data.db

/** Lightweight row for scheduling group message retries. */
data class GroupPendingRow(
    val groupId: String,
    val clientMessageId: String,
)
