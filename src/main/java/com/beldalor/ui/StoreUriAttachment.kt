/*
 * Copies a URI's content into this contact's attachment storage, returning copyFromUri's result,
 * possibly null.
 */
package com.beldalor.ui

import android.net.Uri
import com.beldalor.data.StoredAttachment

internal class StoreUriAttachment(
    private val vm: ChatViewModel,
    private val uri: Uri
) {
    suspend operator fun invoke(): StoredAttachment? =
        vm.app.attachmentStorage.copyFromUri(vm.contactId, uri)
}
