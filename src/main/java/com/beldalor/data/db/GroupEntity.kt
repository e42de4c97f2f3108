package com.beldalor.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The defaults describe a group made locally: accepted, no response owed, and zero auto-delete and
 * mute values.
 */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val id: String,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val createdByFingerprint: String,
    /** Local membership state, e.g. ACCEPTED or PENDING */
    val localMembershipStatus: String = "ACCEPTED",
    /** Set while the invite response has not been sent yet */
    val inviteResponsePending: Boolean = false,
    val autoDeleteSeconds: Long = 0,
    val notificationsMutedUntil: Long = 0,
)
