package com.beldalor.ui

import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.db.ContactEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ContactCollector(private val vm: ChatViewModel) : FlowCollector<ContactEntity?> {
    override suspend fun emit(contact: ContactEntity?) {
        // A null contact leaves state unchanged; hasEncryptionKey needs a key that PublicKeyCodec
        // accepts.
        if (contact != null) vm._state.update {
            it.copy(
                contact = contact,
                hasEncryptionKey = contact.publicKey?.let { key -> PublicKeyCodec.isValid(key) } == true
            )
        }
    }
}
