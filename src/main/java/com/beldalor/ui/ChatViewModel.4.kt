package com.beldalor.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
  private val app = getApplication<BeldaLorApp>()
  /**
   * Throws IllegalStateException when no pending chat contact is set, so the view model cannot be
   * created without one.
   */
  private val contactId: Long = checkNotNull(app.pendingChatContactId) { "No chat contact" }

  private val _state = MutableStateFlow(ChatUiState())
  val state: StateFlow<ChatUiState> = _state.asStateFlow()

  private val messages = app.messageRepository
    .observeMessages(contactId)
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

  fun scrollToQuotedMessage(clientMessageId: String) {
    viewModelScope.launch {
      val target = app.messageRepository.getByClientMessageId(contactId, clientMessageId) ?: return@launch
      _state.update {
        it.copy(scrollToMessageId = target.id, highlightedMessageId = target.id)
      }
      // The highlight lasts 1.8 seconds; the scroll request is left for clearScrollRequest.
      delay(1800)
      // Drop the highlight only if no other message has been highlighted meanwhile.
      _state.update {
        if (it.highlightedMessageId == target.id) it.copy(highlightedMessageId = null) else it
      }
    }
  }

  fun clearScrollRequest() {
    _state.update { it.copy(scrollToMessageId = null) }
  }

  fun showMuteSettings() {
    _state.update { it.copy(muteDialogOpen = true) }
  }

  fun dismissMuteDialog() {
    _state.update { it.copy(muteDialogOpen = false) }
  }

  fun setNotificationsMutedUntil(until: Long) {
    viewModelScope.launch {
      // The mute dialog closes only on success.
      app.contactRepository.setNotificationsMutedUntil(contactId, until)
        .onSuccess { c ->
          _state.update { it.copy(contact = c, muteDialogOpen = false) }
        }
        .onFailure { showError(app.getString(R.string.error_save_setting)) }
    }
  }

  fun toggleSearch() {
    _state.update {
      if (it.showSearch) {
        // Closing search resets the query and matches so reopening starts empty.
        it.copy(
          showSearch = false,
          searchQuery = "",
          searchMatchIds = emptyList(),
          searchMatchIndex = 0,
        )
      } else {
        it.copy(showSearch = true)
      }
    }
  }

  fun updateSearchQuery(query: String) {
    // Reads the current snapshot of messages, which stays the empty initial list until the flow
    // has been collected. With no match, scrollToMessageId becomes null.
    val matches = ChatSearch.filterMessages(messages.value, query, ChatSearch::matchesQuery).map { it.id }
    _state.update {
      it.copy(
        searchQuery = query,
        searchMatchIds = matches,
        searchMatchIndex = 0,
        scrollToMessageId = matches.firstOrNull(),
      )
    }
  }

  fun nextSearchMatch() {
    val matches = _state.value.searchMatchIds
    if (matches.isEmpty()) return
    // Wraps forward: with 3 matches, index 2 goes to 0.
    val next = (_state.value.searchMatchIndex + 1) % matches.size
    _state.update { it.copy(searchMatchIndex = next, scrollToMessageId = matches[next]) }
  }

  fun previousSearchMatch() {
    val matches = _state.value.searchMatchIds
    if (matches.isEmpty()) return
    // Wraps backward: index 0 (or below) goes to the last match.
    val prev = if (_state.value.searchMatchIndex <= 0) matches.lastIndex else _state.value.searchMatchIndex - 1
    _state.update { it.copy(searchMatchIndex = prev, scrollToMessageId = matches[prev]) }
  }

  fun showConnectionDetails() {
    _state.update { it.copy(connectionDetailsOpen = true) }
  }

  fun dismissConnectionDetails() {
    _state.update { it.copy(connectionDetailsOpen = false) }
  }

  fun showRenameDialog() {
    _state.update {
      // Prefills the draft with the current name, or empty when the contact is not loaded.
      it.copy(errorMessage = null, renameDialogOpen = true, renameDraft = it.contact?.name.orEmpty())
    }
  }

  fun updateRenameDraft(value: String) {
    _state.update { it.copy(errorMessage = null, renameDraft = value) }
  }

  fun dismissRenameDialog() {
    _state.update { it.copy(renameDialogOpen = false, renameDraft = "") }
  }

  fun confirmRename() {
    // Trimmed, so a whitespace-only draft counts as empty and is rejected.
    val name = _state.value.renameDraft.trim()
    if (name.isEmpty()) {
      _state.update { it.copy(errorMessage = app.getString(R.string.error_contact_name_required)) }
      return
    }
    viewModelScope.launch {
      // On failure the dialog stays open with the draft, showing the exception message.
      app.contactRepository.rename(contactId, name)
        .onSuccess { c ->
          _state.update { it.copy(contact = c, renameDialogOpen = false, renameDraft = "") }
        }
        .onFailure { e -> _state.update { it.copy(errorMessage = e.message) } }
    }
  }

  fun showClearHistoryDialog() {
    _state.update { it.copy(clearHistoryDialogOpen = true) }
  }

  fun dismissClearHistoryDialog() {
    _state.update { it.copy(clearHistoryDialogOpen = false) }
  }

}
