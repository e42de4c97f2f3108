/*
 * Captures one message so that a parameterless handler can open that message's actions on the view
 * model.
 */
package com.beldalor.ui

import com.beldalor.data.db.MessageEntity

internal class ShowMessageActionsAction(
    private val viewModel: ChatViewModel,
    private val msg: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.showMessageActions(msg)
    }
}
