/*
 * Passes each new name text unchanged to the view model's updateName.
 */
package com.beldalor.ui

internal class ContactEditUpdateName(
    private val receiver: ContactEditViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateName(value)
    }
}
