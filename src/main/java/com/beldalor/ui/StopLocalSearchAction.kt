/*
 * Wraps the view model's stop-local-search call as a no-argument function object.
 */
package com.beldalor.ui

internal class StopLocalSearchAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.stopLocalSearch()
    }
}
