/*
 * Wraps the view model's confirm-paste-QR-string call as a no-argument function object.
 */
package com.beldalor.ui

internal class ConfirmPasteQrStringAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.confirmPasteQrString()
    }
}
