/*
 * Keeps group chats and their member rows in step with local actions and incoming network
 * messages, handing every read and write to the DAO. The network paths (ensureGroupFromNetwork,
 * receiveInvite, syncMembersFromFingerprints) create a group only when none is stored and
 * otherwise adjust statuses on the existing rows. Local paths create, rename, mute, set timers or
 * delete. Key fingerprints become contact ids through the injected resolver. Two kinds of status
 * are kept as plain strings: the group's own local membership status and a per-member status, both
 * using PENDING, ACCEPTED and DECLINED.
 */
package com.beldalor.data

import com.beldalor.crypto.KeyFingerprint
import com.beldalor.data.db.GroupDao
import com.beldalor.data.db.GroupEntity
import com.beldalor.data.db.GroupMemberEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class GroupRepository(
    private val groupDao: GroupDao,
    private val resolveContactIdByFingerprint: suspend (String) -> Long? = { null }
) {
    fun observeGroups(): Flow<List<GroupEntity>> = groupDao.observeGroups()

    fun observePendingInvites(): Flow<List<GroupEntity>> = groupDao.observePendingInvites()

    suspend fun getGroup(groupId: String): GroupEntity? = groupDao.getGroup(groupId)

    suspend fun getMembers(groupId: String): List<GroupMemberEntity> = groupDao.getMembers(groupId)

    suspend fun getMemberContactIds(groupId: String): List<Long> = groupDao.getMemberContactIds(groupId)

    suspend fun getAcceptedMemberContactIds(groupId: String): List<Long> =
        groupDao.getAcceptedMemberContactIds(groupId)

    suspend fun getGroupsForContact(contactId: Long): List<GroupEntity> =
        groupDao.getGroupsForContact(contactId)

    suspend fun getGroupIdsWithPendingMemberInvites(ownFingerprint: String): List<String> =
        groupDao.getGroupIdsWithPendingMemberInvites(ownFingerprint)

    suspend fun ensureGroupFromNetwork(
        groupId: String,
        name: String,
        createdByFingerprint: String,
        memberContactId: Long
    ): GroupEntity {
        val existing = groupDao.getGroup(groupId)
        // For a known group the name and creator arguments are ignored. A sender is only promoted
        // to ACCEPTED if it already has a member row, so this branch never adds a stranger.
        if (existing != null) {
            if (memberContactId in groupDao.getMemberContactIds(groupId)) {
                groupDao.updateMemberStatus(groupId, memberContactId, "ACCEPTED")
            }
            return existing
        }

        // A blank name such as "  " becomes "Group chat", while createGroup only trims and can
        // store an empty name.
        val group = GroupEntity(
            id = groupId,
            name = name.ifBlank { "Group chat" },
            createdByFingerprint = createdByFingerprint,
            localMembershipStatus = "ACCEPTED"
        )
        groupDao.insertGroup(group)
        groupDao.insertMember(
            GroupMemberEntity(groupId, memberContactId, membershipStatus = "ACCEPTED")
        )
        return group
    }

    suspend fun receiveInvite(
        groupId: String,
        name: String,
        creatorFingerprint: String,
        creatorContactId: Long
    ): GroupEntity {
        val existing = groupDao.getGroup(groupId)
        // A first invite stores the group as PENDING locally and records only the creator, already
        // ACCEPTED, as a member.
        if (existing == null) {
            val group = GroupEntity(
                id = groupId,
                name = name.ifBlank { "Group chat" },
                createdByFingerprint = creatorFingerprint,
                localMembershipStatus = "PENDING"
            )
            groupDao.insertGroup(group)
            groupDao.insertMember(
                GroupMemberEntity(groupId, creatorContactId, membershipStatus = "ACCEPTED")
            )
            return group
        }

        // A re-sent invite revives a previously declined group
        if (existing.localMembershipStatus == "DECLINED") {
            groupDao.updateLocalMembershipStatus(groupId, "PENDING")
        }

        // The creator row is written again as ACCEPTED only when the sending contact is the
        // stored creator of the existing group.
        if (resolveContactIdByFingerprint(existing.createdByFingerprint) == creatorContactId) {
            groupDao.insertMember(
                GroupMemberEntity(groupId, creatorContactId, membershipStatus = "ACCEPTED")
            )
        }
        // The group is read again so the returned status reflects the update above. If the row has
        // vanished in between, the earlier copy is returned.
        return groupDao.getGroup(groupId) ?: existing
    }

    suspend fun createGroup(
        name: String,
        memberContactIds: List<Long>,
        ownFingerprint: String
    ): GroupEntity {
        val groupId = UUID.randomUUID().toString()
        val group = GroupEntity(
            id = groupId,
            name = name.trim(),
            createdByFingerprint = ownFingerprint,
            localMembershipStatus = "ACCEPTED"
        )
        groupDao.insertGroup(group)
        // distinct writes duplicates once: [5, 5, 7] gives two rows, each PENDING until that
        // contact responds.
        memberContactIds.distinct().forEach { contactId ->
            groupDao.insertMember(
                GroupMemberEntity(groupId, contactId, membershipStatus = "PENDING")
            )
        }
        return group
    }

    suspend fun deleteGroup(groupId: String) {
        groupDao.deleteGroup(groupId)
    }

    // Leaving deletes the same way deleteGroup does, so no local trace of the group remains.
    suspend fun leaveGroup(groupId: String) {
        groupDao.deleteGroup(groupId)
    }

    suspend fun setAutoDeleteSeconds(groupId: String, seconds: Long) {
        // Negative values are clamped, so -30 is stored as 0.
        groupDao.updateAutoDeleteSeconds(groupId, seconds.coerceAtLeast(0))
    }

    suspend fun setNotificationsMutedUntil(groupId: String, until: Long) {
        groupDao.updateNotificationsMutedUntil(groupId, until)
    }

    suspend fun renameGroup(groupId: String, name: String) {
        groupDao.updateName(groupId, name.trim())
    }

    suspend fun addMember(groupId: String, contactId: Long) {
        groupDao.insertMember(
            GroupMemberEntity(groupId, contactId, membershipStatus = "PENDING")
        )
    }

    suspend fun removeMember(groupId: String, contactId: Long) {
        groupDao.removeMember(groupId, contactId)
    }

    suspend fun updateMemberStatus(groupId: String, contactId: Long, status: String) {
        groupDao.updateMemberStatus(groupId, contactId, status)
    }

    suspend fun updateLocalMembershipStatus(groupId: String, status: String) {
        groupDao.updateLocalMembershipStatus(groupId, status)
    }

    suspend fun acceptInvite(groupId: String) {
        groupDao.updateLocalMembershipStatus(groupId, "ACCEPTED")
    }

    suspend fun getGroupsWithPendingInviteResponse(): List<GroupEntity> =
        groupDao.getGroupsWithPendingInviteResponse()

    suspend fun markInviteResponsePending(groupId: String) {
        groupDao.markInviteResponsePending(groupId)
    }

    suspend fun markInviteResponseSent(groupId: String) {
        groupDao.markInviteResponseSent(groupId)
    }

    suspend fun declineInvite(groupId: String) {
        groupDao.deleteGroup(groupId)
    }

    fun isCreator(group: GroupEntity, ownFingerprint: String): Boolean =
        group.createdByFingerprint == ownFingerprint

    // True only for a group someone else created that is still PENDING locally. The creator never
    // has to answer their own invite.
    fun needsInviteResponse(group: GroupEntity, ownFingerprint: String): Boolean =
        !isCreator(group, ownFingerprint) &&
            group.localMembershipStatus == "PENDING"

    suspend fun syncMembersFromFingerprints(
        groupId: String,
        memberFingerprints: List<String>,
        ownFingerprint: String
    ): Int {
        // For an unknown group it returns 0 and writes nothing.
        val group = groupDao.getGroup(groupId) ?: return 0
        var added = 0
        val seen = mutableSetOf<String>()
        for (fp in memberFingerprints) {
            // Blank entries and exact repeats are skipped before any lookup.
            if (fp.isBlank() || !seen.add(fp)) continue
            // Self and creator are compared with KeyFingerprint.matches rather than the plain
            // equality used in isCreator. The creator's row is written by the invite paths
            // instead.
            if (KeyFingerprint.matches(fp, ownFingerprint)) continue
            if (KeyFingerprint.matches(fp, group.createdByFingerprint)) continue
            // Fingerprints with no known contact are skipped and not counted.
            val contactId = resolveContactIdByFingerprint(fp) ?: continue
            groupDao.insertMember(
                GroupMemberEntity(groupId, contactId, membershipStatus = "ACCEPTED")
            )
            // For [A, A, own, B, C] where only C resolves, exactly one row is inserted and 1 is
            // returned.
            added++
        }
        return added
    }
}
