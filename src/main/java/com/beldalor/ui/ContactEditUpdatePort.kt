/*
 * Passes each new port text unchanged to the view model's updatePort.
 */
package com.beldalor.ui

internal class ContactEditUpdatePort(
    private val receiver: ContactEditViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updatePort(value)
    }
}
