/*
 * Passes each new IP text unchanged to the view model's updateIp.
 */
package com.beldalor.ui

internal class ContactEditUpdateIp(
    private val receiver: ContactEditViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateIp(value)
    }
}
