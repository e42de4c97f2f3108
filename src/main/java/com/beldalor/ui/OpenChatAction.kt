/*
 * When invoked, passes the captured contact's id to the chat-opening callback.
 */
package com.beldalor.ui

import com.beldalor.data.db.ContactEntity

internal class OpenChatAction(
    private val onOpenChat: (Long) -> Unit,
    private val contact: ContactEntity,
) : Function0<Unit> {
    override fun invoke() {
        onOpenChat(contact.id)
    }
}
