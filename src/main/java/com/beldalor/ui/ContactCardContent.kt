/*
 * Looks up one contact's reachability, last-message summary and unread count in shared map states.
 * It passes them to ContactCard with click callbacks bound to that contact's id.
 */
package com.beldalor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.beldalor.data.ContactLastMessageSummary
import com.beldalor.data.db.ContactEntity
import com.beldalor.messaging.TransferProgress
import com.beldalor.network.ContactReachability

@Composable
internal fun ContactCardContent(
    contact: ContactEntity,
    activeTransfer: TransferProgress?,
    onOpenChat: (Long) -> Unit,
    onOpenContactEdit: (Long) -> Unit,
    reachabilityByContact: State<Map<Long, ContactReachability>>,
    lastMessageByContact: State<Map<Long, ContactLastMessageSummary>>,
    unreadByContact: State<Map<Long, Int>>,
) {
    // Reading each State's value during composition makes this card recompose when those maps
    // change.
    val reachability = reachabilityByContact.value[contact.id]
    val summary = lastMessageByContact.value[contact.id]
    // A contact missing from the unread map shows a count of zero.
    val unread = unreadByContact.value[contact.id] ?: 0
    // Keyed on the callback and contact, so the card gets the same lambda instance across
    // recompositions until either input changes.
    val openChat = remember(onOpenChat, contact) { { onOpenChat(contact.id) } }
    val openContactEdit = remember(onOpenContactEdit, contact) { { onOpenContactEdit(contact.id) } }
    ContactCard(
        contact,
        reachability,
        summary,
        activeTransfer,
        unread,
        openChat,
        openContactEdit,
    )
}
