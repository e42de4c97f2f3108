/*
 * Forwards each group-name text change to the view model unchanged.
 */
package com.beldalor.ui

internal class UpdateGroupNameAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        viewModel.updateGroupName(name)
    }
}
