/*
 * Exposes the search's message-matching check as a plain two-argument predicate function value.
 */
package com.beldalor.ui

import com.beldalor.data.db.MessageEntity

internal class ChatSearchMatches(
    private val receiver: ChatSearch,
) : (MessageEntity, String) -> Boolean {
    override fun invoke(message: MessageEntity, query: String): Boolean = receiver.matchesMessage(message, query)
}
