/*
 * Wraps the view model's refresh-local-search call as a no-argument function object.
 */
package com.beldalor.ui

internal class RefreshLocalSearchAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshLocalSearch()
    }
}
