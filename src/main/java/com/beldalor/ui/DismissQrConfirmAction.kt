/*
 * Wraps the view model's dismiss-QR-confirm call as a no-argument function object.
 */
package com.beldalor.ui

internal class DismissQrConfirmAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissQrConfirm()
    }
}
