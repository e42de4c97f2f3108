/*
 * Wraps the view model's close-paste-QR-dialog call as a no-argument function object.
 */
package com.beldalor.ui

internal class ClosePasteQrDialogAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closePasteQrDialog()
    }
}
