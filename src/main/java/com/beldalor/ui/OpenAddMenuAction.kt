/*
 * Wraps the view model's open-add-menu call as a no-argument function object.
 */
package com.beldalor.ui

internal class OpenAddMenuAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openAddMenu()
    }
}
