/*
 * When invoked, passes the captured contact's id to the contact-edit callback.
 */
package com.beldalor.ui

import com.beldalor.data.db.ContactEntity

internal class OpenContactEditAction(
    private val onOpenContactEdit: (Long) -> Unit,
    private val contact: ContactEntity,
) : Function0<Unit> {
    override fun invoke() {
        onOpenContactEdit(contact.id)
    }
}
