package com.beldalor.ui

import com.beldalor.crypto.PublicKeyCodec
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConnectedCollector(private val vm: ChatViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        val contact = vm._state.value.contact
        // Never treat a bind for another chat as our session.
        val boundToThisChat = vm.app.transport.boundContactId == vm.contactId
        val isConnected = connected && boundToThisChat
        if (isConnected && contact != null) vm.app.setCryptoContact(contact)
        // Any earlier error stays until a real connection clears it. isEncrypted needs a contact, a
        // valid key and enabled session crypto.
        vm._state.update {
            it.copy(
                isConnected = isConnected,
                connectionError = if (isConnected) null else it.connectionError,
                isEncrypted = isConnected && contact != null &&
                    contact.publicKey?.let { key -> PublicKeyCodec.isValid(key) } == true &&
                    vm.app.transport.sessionCrypto?.isEnabled == true,
                connectionViaTor = isConnected && vm.app.transport.connectedViaTor
            )
        }
        // This runs on every connected emission, so a repeated true reschedules the flush and
        // marks the chat read again.
        if (isConnected) {
            vm.app.connectedContactId = vm.contactId
            vm.app.outboxProcessor.scheduleFlush(vm.contactId, urgent = true)
            vm.markConversationRead()
        }
    }
}
