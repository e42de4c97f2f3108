/*
 * Room row linking a group id to a contact id; the composite key allows each contact once per
 * group, with indices for both columns.
 */
package com.beldalor.data.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "group_members",
    primaryKeys = ["groupId", "contactId"],
    indices = [Index("groupId"), Index("contactId")],
)
data class GroupMemberEntity(
    val groupId: String,
    val contactId: Long,
    val joinedAt: Long = System.currentTimeMillis(),
    /** Member's membership state, e.g. ACCEPTED or PENDING */
    val membershipStatus: String = "PENDING",
)
