/*
 * Forwards each change to the pasted QR string field to the view model.
 */
package com.beldalor.ui

internal class UpdatePasteQrStringAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.updatePasteQrString(value)
    }
}
