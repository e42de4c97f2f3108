/*
 * Forwards each name text change to the view model's add-contact form.
 */
package com.beldalor.ui

internal class UpdateAddNameAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        viewModel.updateAddName(name)
    }
}
