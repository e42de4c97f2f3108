/*
 * Holds what the invite screen shows and whether a response is pending.
 */
package com.beldalor.ui

import com.beldalor.data.db.GroupEntity

data class GroupInviteUiState(
    val group: GroupEntity? = null,
    val inviterName: String = "",
    val isResponding: Boolean = false,
)
