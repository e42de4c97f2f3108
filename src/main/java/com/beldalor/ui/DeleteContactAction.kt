/*
 * Stores its contact in a shared mutable state, marking it as the one awaiting deletion; nothing
 * is deleted here.
 */
package com.beldalor.ui

import androidx.compose.runtime.MutableState

import com.beldalor.data.db.ContactEntity

internal class DeleteContactAction(
    private val contact: ContactEntity,
    private val contactToDelete: MutableState<ContactEntity?>,
) : Function0<Unit> {
    override fun invoke() {
        contactToDelete.value = contact
    }
}
