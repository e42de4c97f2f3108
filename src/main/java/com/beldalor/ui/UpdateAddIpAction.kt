/*
 * Forwards each IP text change to the view model's add-contact form.
 */
package com.beldalor.ui

internal class UpdateAddIpAction(
    private val viewModel: ContactsViewModel,
) : Function1<String, Unit> {
    override fun invoke(ip: String) {
        viewModel.updateAddIp(ip)
    }
}
