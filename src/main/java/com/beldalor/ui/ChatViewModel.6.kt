package com.beldalor.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.data.StoredAttachment
import com.beldalor.util.ImageCompressor
import com.beldalor.util.MeshLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application, private val contactId: Long) : AndroidViewModel(application) {

    private val app = application as BeldaLorApp
    private val ui = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = ui

    /** Przygotowuje pliki w podglądzie bez wysyłania. */
    fun prepareMultipleFromUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                var prepared = 0
                uris.forEach { uri ->
                    try {
                        val stored = withContext(Dispatchers.IO) { prepareStoredAttachment(uri) }
                        if (stored != null) {
                            if (tryAddStoredAttachment(stored)) {
                                prepared++
                            } else {
                                // A rejected attachment is never added to the draft, so its stored
                                // copy is deleted here to keep it from being left behind on disk.
                                stored.file.delete()
                            }
                        }
                    } catch (e: Exception) {
                        // A failing URI is only logged, and the remaining URIs are still
                        // processed.
                        MeshLog.e("prepareMultipleFromUris failed for $uri", e)
                    }
                }
                // The general error appears only when every URI failed. A partial success relies
                // on the per-file errors already shown.
                if (prepared == 0) {
                    showError(app.getString(R.string.error_read_files))
                }
            } finally {
                // The flag is reset even when the coroutine fails or is cancelled.
                setPreparingAttachment(false)
            }
        }
    }

    private suspend fun addStoredAttachment(stored: StoredAttachment) {
        if (!tryAddStoredAttachment(stored)) {
            stored.file.delete()
        }
    }

    private suspend fun tryAddStoredAttachment(stored: StoredAttachment): Boolean {
        val prepared = withContext(Dispatchers.IO) { compressIfImage(stored) }
        // 25 MiB per file
        if (prepared.file.length() > 26_214_400L) {
            showError(app.getString(R.string.error_file_too_large))
            return false
        }
        val newItem = PendingAttachment(
            file = prepared.file,
            fileName = prepared.fileName,
            mimeType = prepared.mimeType,
            messageType = prepared.messageType
        )
        val currentDraft = ui.value.pendingAttachments
        val items = (currentDraft?.items ?: emptyList()) + newItem
        // The limit covers the earlier items plus the new one. On failure the caller deletes the
        // new file and the draft is left unchanged.
        if (!validateTotalSize(items)) return false
        // Adding a file keeps any caption already typed.
        val caption = currentDraft?.caption.orEmpty()
        ui.update { it.copy(pendingAttachments = PendingAttachmentsDraft(items, caption)) }
        return true
    }

    private fun compressIfImage(stored: StoredAttachment): StoredAttachment {
        val contact = ui.value.contact
        // A contact that is not loaded yet counts as wanting compression. Only an explicit opt-out
        // skips it.
        if (contact != null && !contact.compressImages) return stored
        val compressed = ImageCompressor.compressIfNeeded(stored.file, stored.mimeType)
        // The compressor hands back the same file when nothing was changed
        if (compressed === stored.file) return stored
        // With no dot the whole name is kept, so "photo.png" gives "photo" and "photo" stays
        // "photo". A name like ".png" leaves a blank base and falls back to the fixed default.
        val baseName = stored.fileName.substringBeforeLast('.', stored.fileName)
            .ifBlank { "zdjecie" }
        return stored.copy(
            file = compressed,
            fileName = "$baseName.jpg",
            mimeType = "image/jpeg",
            messageType = "IMAGE"
        )
    }

    private fun validateTotalSize(items: List<PendingAttachment>): Boolean {
        val total = items.sumOf { it.file.length() }
        // 25 MiB for all pending files together
        if (total > 26_214_400L) {
            showError(app.getString(R.string.error_files_too_large))
            return false
        }
        return true
    }

    fun updatePendingCaption(caption: String) {
        ui.update { state ->
            state.pendingAttachments?.let { draft ->
                state.copy(pendingAttachments = draft.copy(caption = caption))
            } ?: state
        }
    }

    fun removePendingItem(index: Int) {
        val draft = ui.value.pendingAttachments ?: return
        if (index !in draft.items.indices) return
        val removed = draft.items[index]
        removed.file.delete()
        val remaining = draft.items.toMutableList().apply { removeAt(index) }
        ui.update { state ->
            state.copy(
                pendingAttachments = when {
                    // Removing the last item clears the draft, so a non-null draft always holds at
                    // least one file.
                    remaining.isEmpty() -> null
                    else -> draft.copy(items = remaining)
                }
            )
        }
    }

    fun confirmPending() {
        val draft = ui.value.pendingAttachments ?: return
        if (draft.items.isEmpty()) return
        viewModelScope.launch { sendPendingAttachments(draft) }
    }

    fun cancelPending() {
        val draft = ui.value.pendingAttachments ?: return
        draft.items.forEach { it.file.delete() }
        ui.update { it.copy(pendingAttachments = null) }
    }

    fun onCameraPhotoSaved(success: Boolean) {
        if (!success) showError(app.getString(R.string.error_save_photo))
    }

    fun createCameraOutput(): Pair<File, Uri> =
        app.attachmentStorage.createCameraOutput(contactId)

    fun reconnect() {
        ui.value.contact?.let { connectTo(it, showConnecting = true) }
    }

    fun disconnect() {
        app.transport.disconnect()
    }

}
