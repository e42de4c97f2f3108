/*
 * Wraps the view model's start-local-search call as a no-argument function object.
 */
package com.beldalor.ui

internal class StartLocalSearchAction(
    private val viewModel: ContactsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.startLocalSearch()
    }
}
