/*
 * Forwards each onion text change to the view model's add-contact form.
 */
package com.beldalor.ui

internal class UpdateAddOnionAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(onion: String) {
        viewModel.updateAddOnion(onion)
    }
}
