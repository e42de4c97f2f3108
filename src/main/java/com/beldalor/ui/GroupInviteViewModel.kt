/*
 * Backs the group-invite screen. It reads the group id from saved navigation state and loads the
 * group and its inviter's name into a StateFlow. It sends accept or decline replies through the
 * app's invite manager. The shared isResponding flag blocks overlapping replies, and each callback
 * runs only after respondToInvite returns.
 */
package com.beldalor.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupInviteViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {

    private val app = application as BeldaLorApp
    /**
     * checkNotNull throws if "groupId" is missing, so the screen must be opened with that
     * argument.
     */
    private val groupId: String = checkNotNull(savedStateHandle.get<String>("groupId"))

    private val _state = MutableStateFlow(GroupInviteUiState())
    val state: StateFlow<GroupInviteUiState> = _state.asStateFlow()

    init {
        reload()
    }

    private fun reload() {
        viewModelScope.launch {
            // If the group isn't found, the state keeps its default values.
            val group = app.groupRepository.getGroup(groupId) ?: return@launch
            val inviter = app.contactRepository.findByFingerprint(group.createdByFingerprint)
            _state.update {
                // With no matching contact, the inviter shows as the first 8 characters of the
                // creator fingerprint.
                it.copy(
                    group = group,
                    inviterName = inviter?.name ?: group.createdByFingerprint.take(8),
                )
            }
        }
    }

    fun accept(onAccepted: () -> Unit) {
        // Returns early while a reply is in progress, so repeated taps send only one reply.
        if (_state.value.isResponding) return
        _state.update { it.copy(isResponding = true) }
        viewModelScope.launch {
            app.groupInviteManager.respondToInvite(groupId, true)
            _state.update { it.copy(isResponding = false) }
            onAccepted()
        }
    }

    fun decline(onDeclined: () -> Unit) {
        if (_state.value.isResponding) return
        _state.update { it.copy(isResponding = true) }
        viewModelScope.launch {
            app.groupInviteManager.respondToInvite(groupId, false)
            _state.update { it.copy(isResponding = false) }
            onDeclined()
        }
    }
}
