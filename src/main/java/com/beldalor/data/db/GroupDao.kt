/*
 * Room data access for the groups and group_members tables. Flow-returning queries emit again
 * whenever the tables they read change, while the suspend queries run once and return a snapshot.
 * Membership states are plain strings that the SQL compares as literals ('ACCEPTED', 'PENDING',
 * 'LEFT_PENDING'), so any status written through the update methods must match them exactly. The
 * inviteResponsePending flag is set by markInviteResponsePending and cleared by
 * markInviteResponseSent, and getGroupsWithPendingInviteResponse collects the rows that still need
 * one of those steps.
 */
package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /**
     * Newest group first. observeGroups re-emits on every groups change, while getAllGroups below
     * returns the same ordering once.
     */
    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    fun observeGroups(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    suspend fun getAllGroups(): List<GroupEntity>

    /**
     * Returns null when no row has this id; since id is the primary key, at most one row can
     * match.
     */
    @Query("SELECT * FROM groups WHERE id=:groupId LIMIT 1")
    suspend fun getGroup(groupId: String): GroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: GroupEntity)

    /**
     * Like the other UPDATEs here, an unknown groupId changes zero rows and raises no error.
     */
    @Query("UPDATE groups SET name=:name WHERE id=:groupId")
    suspend fun updateName(groupId: String, name: String)

    @Query("UPDATE groups SET localMembershipStatus=:status WHERE id=:groupId")
    suspend fun updateLocalMembershipStatus(groupId: String, status: String)

    /**
     * Room stores Boolean as 1/0, so these literals set and clear
     * GroupEntity.inviteResponsePending.
     */
    @Query("UPDATE groups SET inviteResponsePending=1 WHERE id=:groupId")
    suspend fun markInviteResponsePending(groupId: String)

    @Query("UPDATE groups SET inviteResponsePending=0 WHERE id=:groupId")
    suspend fun markInviteResponseSent(groupId: String)

    @Query("UPDATE groups SET autoDeleteSeconds=:seconds WHERE id=:groupId")
    suspend fun updateAutoDeleteSeconds(groupId: String, seconds: Long)

    @Query("UPDATE groups SET notificationsMutedUntil=:until WHERE id=:groupId")
    suspend fun updateNotificationsMutedUntil(groupId: String, until: Long)

    /**
     * Also returns LEFT_PENDING groups whose flag is 0. A group matching both conditions is still
     * a single row, so it appears once.
     */
    @Query("SELECT * FROM groups WHERE inviteResponsePending=1 OR localMembershipStatus='LEFT_PENDING'")
    suspend fun getGroupsWithPendingInviteResponse(): List<GroupEntity>

    @Query("SELECT * FROM groups WHERE localMembershipStatus='PENDING' ORDER BY createdAt DESC")
    fun observePendingInvites(): Flow<List<GroupEntity>>

    /**
     * Only the groups row is deleted; this statement leaves that group's group_members rows
     * untouched.
     */
    @Query("DELETE FROM groups WHERE id=:groupId")
    suspend fun deleteGroup(groupId: String)

    @Query("SELECT * FROM group_members WHERE groupId=:groupId ORDER BY joinedAt ASC")
    suspend fun getMembers(groupId: String): List<GroupMemberEntity>

    @Query("SELECT * FROM group_members WHERE groupId=:groupId ORDER BY joinedAt ASC")
    fun observeMembers(groupId: String): Flow<List<GroupMemberEntity>>

    /**
     * REPLACE on the (groupId, contactId) key overwrites the whole row, so re-inserting an
     * ACCEPTED member with default fields resets it to PENDING with a new joinedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMember(member: GroupMemberEntity)

    /**
     * The status must use the same literals that getAcceptedMemberContactIds and
     * getGroupIdsWithPendingMemberInvites filter on.
     */
    @Query("UPDATE group_members SET membershipStatus=:status WHERE groupId=:groupId AND contactId=:contactId")
    suspend fun updateMemberStatus(groupId: String, contactId: Long, status: String)

    @Query("DELETE FROM group_members WHERE groupId=:groupId AND contactId=:contactId")
    suspend fun removeMember(groupId: String, contactId: Long)

    /**
     * Membership status is not filtered, so groups where the contact is still PENDING are
     * included; the composite key keeps each group at most once.
     */
    @Query("SELECT g.* FROM groups g INNER JOIN group_members m ON m.groupId = g.id WHERE m.contactId = :contactId")
    suspend fun getGroupsForContact(contactId: Long): List<GroupEntity>

    /**
     * Returns every member whatever its status; the next query narrows the result to ACCEPTED
     * members.
     */
    @Query("SELECT contactId FROM group_members WHERE groupId = :groupId")
    suspend fun getMemberContactIds(groupId: String): List<Long>

    @Query("SELECT contactId FROM group_members WHERE groupId = :groupId AND membershipStatus='ACCEPTED'")
    suspend fun getAcceptedMemberContactIds(groupId: String): List<Long>

    /**
     * Groups created by this fingerprint that still have PENDING members. contacts has no
     * fingerprint column, so the creator is matched on groups. DISTINCT lists a group once.
     */
    @Query("SELECT DISTINCT m.groupId FROM group_members m INNER JOIN groups g ON g.id = m.groupId WHERE m.membershipStatus='PENDING' AND g.createdByFingerprint = :creatorFp")
    suspend fun getGroupIdsWithPendingMemberInvites(creatorFp: String): List<String>
}
