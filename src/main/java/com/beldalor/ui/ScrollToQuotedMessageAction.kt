/*
 * Fixes a quote ID and a view model into a no-argument handler that scrolls to that message.
 */
package com.beldalor.ui

internal class ScrollToQuotedMessageAction(
    private val viewModel: ChatViewModel,
    private val quoteId: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.scrollToQuotedMessage(quoteId)
    }
}
