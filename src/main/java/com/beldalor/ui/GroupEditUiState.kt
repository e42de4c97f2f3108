/*
 * Immutable state for a group edit screen: the group, its members, the contacts list, the name
 * being typed, an error message and four dialog visibility flags.
 */
package com.beldalor.ui

import com.beldalor.data.db.ContactEntity
import com.beldalor.data.db.GroupEntity

/**
 * Every field has a default, so GroupEditUiState() gives a state with no group, empty lists, a
 * blank draft and all dialogs hidden.
 */
data class GroupEditUiState(
    val group: GroupEntity? = null,
    val isCreator: Boolean = false,
    val members: List<GroupMemberUi> = emptyList(),
    val allContacts: List<ContactEntity> = emptyList(),
    val nameDraft: String = "",
    val errorMessage: String? = null,
    val showDeleteDialog: Boolean = false,
    val showLeaveDialog: Boolean = false,
    val showAutoDeleteDialog: Boolean = false,
    val showMuteDialog: Boolean = false
)
