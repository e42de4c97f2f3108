/*
 * Forwards each port text change, still a string, to the view model.
 */
package com.beldalor.ui

internal class UpdateAddPortAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(port: String) {
        viewModel.updateAddPort(port)
    }
}
