package com.beldalor.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.data.MessageType
import com.beldalor.data.StoredAttachment
import com.beldalor.util.MeshLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var app: BeldaLorApp
    private var contactId: Long = -1L

    private lateinit var _state: MutableStateFlow<ChatUiState>
    lateinit var state: StateFlow<ChatUiState>
        private set

    /** Удалить все сообщения в текущем чате. */
    fun clearChatHistory() {
        viewModelScope.launch {
            app.messageRepository.clearContactHistory(contactId)
            // The dialog is dismissed only after the history clear has finished.
            dismissClearHistoryDialog()
        }
    }

    fun showAutoDeleteSettings() {
        _state.update { it.copy(showAutoDeleteDialog = true) }
    }

    fun dismissAutoDeleteDialog() {
        _state.update { it.copy(showAutoDeleteDialog = false) }
    }

    fun setContactAutoDeleteSeconds(seconds: Long) {
        viewModelScope.launch {
            // The dialog closes only on success, and the state takes the contact the repository
            // returns; on failure the dialog stays open and an error shows.
            app.contactRepository.setAutoDeleteSeconds(contactId, seconds)
                .onSuccess { updated -> _state.update { it.copy(contact = updated, showAutoDeleteDialog = false) } }
                .onFailure { showError(app.getString(R.string.error_save_setting)) }
        }
    }

    fun showCompressImagesSettings() {
        _state.update { it.copy(showCompressOnSendDialog = true) }
    }

    fun dismissCompressImagesDialog() {
        _state.update { it.copy(showCompressOnSendDialog = false) }
    }

    fun setContactCompressImages(compress: Boolean) {
        viewModelScope.launch {
            app.contactRepository.setCompressImages(contactId, compress)
                .onSuccess { updated -> _state.update { it.copy(contact = updated, showCompressOnSendDialog = false) } }
                .onFailure { showError(app.getString(R.string.error_save_setting)) }
        }
    }

    /**
     * With no contact loaded, the expiry is computed from zero seconds.
     */
    private fun outgoingExpiresAt(): Long? =
        app.messageRepository.expiresAtFromNow(_state.value.contact?.autoDeleteSeconds ?: 0L)

    private fun replyOptions(): Pair<String?, String?> {
        // With no reply target, both the id and the preview are null.
        val target = _state.value.replyingTo ?: return null to null
        return target.clientMessageId to target.preview
    }

    private fun createOptions(): Triple<String?, String?, Long?> {
        val (replyToId, replyPreview) = replyOptions()
        return Triple(replyToId, replyPreview, outgoingExpiresAt())
    }

    fun addFromUri(uri: Uri) {
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                // The attachment is read off the main thread; only the result comes back to the
                // view model's scope.
                val stored = withContext(Dispatchers.IO) {
                    readStoredAttachment(uri)
                }
                // A null result means the file could not be read, which gets its own message
                // separate from a thrown exception.
                if (stored != null) {
                    addStoredAttachment(stored)
                } else {
                    showError(app.getString(R.string.error_read_file))
                }
            } catch (e: Exception) {
                MeshLog.e("addFromUri failed", e)
                showError(app.getString(R.string.error_file_read))
            } finally {
                // Runs on success, on a null result and after an exception, so the preparing
                // indicator never stays on.
                setPreparingAttachment(false)
            }
        }
    }

    /**
     * Добавить уже готовый локальный файл.
     */
    fun addLocal(file: File, fileName: String, mimeType: String) {
        viewModelScope.launch {
            setPreparingAttachment(true)
            try {
                if (!file.exists()) {
                    showError(app.getString(R.string.error_file_not_exists))
                    // Returning from launch here still runs the finally block, so the preparing
                    // flag is cleared even when the file is missing.
                    return@launch
                }
                val type = MessageType.fromMime(mimeType)
                addStoredAttachment(StoredAttachment(file, fileName, mimeType, type))
            } catch (e: Exception) {
                MeshLog.e("addLocal failed", e)
                showError(app.getString(R.string.error_file_read))
            } finally {
                setPreparingAttachment(false)
            }
        }
    }

}
