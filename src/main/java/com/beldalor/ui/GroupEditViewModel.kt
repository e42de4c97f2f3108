/*
 * Backs a group edit screen by loading one group, its members and all contacts into a single
 * GroupEditUiState flow, and by turning user actions into repository calls. Each write runs in
 * viewModelScope and then calls reload. Because reload launches its own coroutine, the write
 * always finishes before the state is read back. Membership changes also arrive through the
 * observeMembers collector, which reruns reloadMembers on its own. Dialog flags and the name draft
 * live only in the in-memory state.
 */
package com.beldalor.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupEditViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {

    private val app = application as BeldaLorApp
    /**
     * Construction fails with IllegalStateException when the saved state carries no groupId.
     */
    private val groupId = checkNotNull(savedStateHandle.get<String>("groupId"))

    private val _state = MutableStateFlow(GroupEditUiState())
    val state: StateFlow<GroupEditUiState> = _state.asStateFlow()

    init {
        reload()
        // Refresh the member list whenever the group's membership rows change.
        viewModelScope.launch {
            app.database.groupDao().observeMembers(groupId).collect {
                reloadMembers()
            }
        }
    }

    /**
     * If the group no longer exists, the state is left untouched. Members whose contact lookup
     * returns null are dropped rather than shown.
     */
    private suspend fun reloadMembers() {
        val group = app.groupRepository.getGroup(groupId) ?: return
        val ownFp = app.identityManager.fingerprint
        val isCreator = app.groupRepository.isCreator(group, ownFp)
        val memberEntities = app.groupRepository.getMembers(groupId)
        val members = memberEntities.mapNotNull { member ->
            val contact = app.contactRepository.getById(member.contactId) ?: return@mapNotNull null
            GroupMemberUi(contact = contact, status = member.membershipStatus)
        }
        _state.update { it.copy(group = group, members = members, isCreator = isCreator) }
    }

    fun reload() {
        viewModelScope.launch {
            // The group is fetched here too because the name fallback below needs it. A missing
            // group aborts the whole reload, including allContacts.
            val group = app.groupRepository.getGroup(groupId) ?: return@launch
            val allContacts = app.contactRepository.listAll()
            reloadMembers()
            _state.update { current ->
                current.copy(
                    allContacts = allContacts,
                    nameDraft = current.nameDraft.ifBlank { group.name },
                )
            }
        }
    }

    fun updateName(value: String) {
        _state.update { it.copy(nameDraft = value, errorMessage = null) }
    }

    fun saveName() {
        // Trimming means a draft of "   " becomes empty and is rejected with the required-name
        // error.
        val name = _state.value.nameDraft.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(errorMessage = app.getString(R.string.group_name_required)) }
            return
        }
        viewModelScope.launch {
            app.groupRepository.renameGroup(groupId, name)
            reload()
        }
    }

    fun addMember(contactId: Long) {
        viewModelScope.launch {
            app.groupRepository.addMember(groupId, contactId)
            // The invite goes out only after addMember has returned. If addMember throws, no
            // invite is sent and no reload happens.
            app.groupInviteManager.sendInviteToMember(groupId, contactId)
            reload()
        }
    }

    fun removeMember(contactId: Long) {
        viewModelScope.launch {
            // With three member ids the removal proceeds and leaves two. With two or fewer, only
            // the error message is set.
            val count = app.groupRepository.getMemberContactIds(groupId).size
            // A group must keep more than two members; refuse the removal otherwise.
            if (count <= 2) {
                _state.update { it.copy(errorMessage = app.getString(R.string.group_min_members)) }
                return@launch
            }
            app.groupRepository.removeMember(groupId, contactId)
            reload()
        }
    }

    fun showDeleteDialog() {
        _state.update { it.copy(showDeleteDialog = true) }
    }

    fun dismissDeleteDialog() {
        _state.update { it.copy(showDeleteDialog = false) }
    }

    fun showLeaveDialog() {
        _state.update { it.copy(showLeaveDialog = true) }
    }

    fun dismissLeaveDialog() {
        _state.update { it.copy(showLeaveDialog = false) }
    }

    fun deleteGroup(onDeleted: () -> Unit) {
        viewModelScope.launch {
            app.groupRepository.deleteGroup(groupId)
            // The callback runs only after the repository call completes, on viewModelScope's main
            // dispatcher. An exception from deleteGroup skips it.
            onDeleted()
        }
    }

    fun leaveGroup(onLeft: () -> Unit) {
        viewModelScope.launch {
            app.groupRepository.leaveGroup(groupId)
            onLeft()
        }
    }

    fun showAutoDeleteSettings() {
        _state.update { it.copy(showAutoDeleteDialog = true) }
    }

    fun dismissAutoDeleteDialog() {
        _state.update { it.copy(showAutoDeleteDialog = false) }
    }

    fun setAutoDeleteSeconds(seconds: Long) {
        viewModelScope.launch {
            app.groupRepository.setAutoDeleteSeconds(groupId, seconds)
            reload()
            // reload only launches a coroutine, so the dialog closes right after the write, before
            // the refreshed state arrives.
            dismissAutoDeleteDialog()
        }
    }

    fun showMuteSettings() {
        _state.update { it.copy(showMuteDialog = true) }
    }

    fun dismissMuteDialog() {
        _state.update { it.copy(showMuteDialog = false) }
    }

    fun setNotificationsMutedUntil(until: Long) {
        viewModelScope.launch {
            app.groupRepository.setNotificationsMutedUntil(groupId, until)
            reload()
            dismissMuteDialog()
        }
    }

    fun statusLabel(status: String): String = when (status) {
        "ACCEPTED" -> app.getString(R.string.group_member_accepted)
        "PENDING" -> app.getString(R.string.group_member_pending)
        "DECLINED" -> app.getString(R.string.group_member_declined)
        else -> status
    }
}
