/*
 * Query result pairing a contact id with the value of its count column.
 */
package com.beldalor.data.db

import androidx.room.ColumnInfo

data class ContactUnreadCount(
    @ColumnInfo(name = "contact_id") val contactId: Long,
    @ColumnInfo(name = "count") val count: Int
)
