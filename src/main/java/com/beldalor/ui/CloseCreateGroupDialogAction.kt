/*
 * Wraps the view model's close-create-group-dialog call as a no-argument function object.
 */
package com.beldalor.ui

internal class CloseCreateGroupDialogAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeCreateGroupDialog()
    }
}
