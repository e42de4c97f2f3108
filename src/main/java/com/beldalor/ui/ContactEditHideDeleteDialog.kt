/*
 * Exposes the view model's hideDeleteDialog as a no-argument function value.
 */
package com.beldalor.ui

internal class ContactEditHideDeleteDialog(
    private val receiver: ContactEditViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.hideDeleteDialog()
    }
}
