/*
 * Forwards each fingerprint text change to the view model's add-contact form state.
 */
package com.beldalor.ui

internal class UpdateAddFingerprintAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(fingerprint: String) {
        viewModel.updateAddFingerprint(fingerprint)
    }
}
