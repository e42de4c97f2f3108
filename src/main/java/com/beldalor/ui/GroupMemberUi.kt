/*
 * Pairs a contact with its membership status text for display.
 */
package com.beldalor.ui

import com.beldalor.data.db.ContactEntity

data class GroupMemberUi(
    val contact: ContactEntity,
    val status: String,
)
