/*
 * Exposes the view model's clearAvatar as a no-argument function value.
 */
package com.beldalor.ui

internal class ContactEditClearAvatar(
    private val receiver: ContactEditViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearAvatar()
    }
}
