/*
 * Copies the content behind one Uri into attachment storage under this chat's contact id,
 * returning the stored attachment or null.
 */
package com.beldalor.ui

import android.net.Uri
import com.beldalor.data.StoredAttachment

internal class ChatViewModelPrepareMultipleFromUrisStored(
    private val viewModel: ChatViewModel,
    private val uri: Uri,
) {
    suspend operator fun invoke(): StoredAttachment? =
        viewModel.app.attachmentStorage.copyFromUri(viewModel.contactId, uri)
}
