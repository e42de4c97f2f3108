/*
 * Forwards each public-key text change to the view model's add-contact form state.
 */
package com.beldalor.ui

internal class UpdateAddPublicKeyAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(publicKey: String) {
        viewModel.updateAddPublicKey(publicKey)
    }
}
