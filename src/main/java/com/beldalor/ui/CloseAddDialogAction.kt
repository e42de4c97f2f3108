/*
 * Wraps the view model's close-add-dialog call as a no-argument function object.
 */
package com.beldalor.ui

internal class CloseAddDialogAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeAddDialog()
    }
}
