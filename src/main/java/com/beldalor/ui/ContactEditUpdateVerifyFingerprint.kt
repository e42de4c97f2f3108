/*
 * Passes each new fingerprint text unchanged to the view model's updateVerifyFingerprint.
 */
package com.beldalor.ui

internal class ContactEditUpdateVerifyFingerprint(
    private val receiver: ContactEditViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateVerifyFingerprint(value)
    }
}
