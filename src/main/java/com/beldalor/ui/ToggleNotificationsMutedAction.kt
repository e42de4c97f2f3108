/*
 * Sends the view model the captured contact's id with the inverse of that contact's muted flag.
 */
package com.beldalor.ui

import com.beldalor.data.db.ContactEntity

internal class ToggleNotificationsMutedAction(
    private val viewModel: ContactsViewModel,
    private val contact: ContactEntity,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleNotificationsMuted(contact.id, !contact.notificationsMuted)
    }
}
