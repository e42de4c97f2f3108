/*
 * Passes each new onion address text unchanged to the view model's updateOnionAddress.
 */
package com.beldalor.ui

internal class ContactEditUpdateOnionAddress(
    private val receiver: ContactEditViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateOnionAddress(value)
    }
}
