/*
 * Passes each new public key text unchanged to the view model's updatePublicKey.
 */
package com.beldalor.ui

internal class ContactEditUpdatePublicKey(
    private val receiver: ContactEditViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updatePublicKey(value)
    }
}
