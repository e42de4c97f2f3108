/*
 * Sends group invitations from the group creator to pending members, and sends a member's accept
 * or decline reply back to the creator. A background loop retries both kinds of message. All
 * delivery goes through app.ensureConnectedForDelivery and app.transport, with more attempts and
 * pauses between sends when the Tor proxy setting is on. respondToInvite writes the local decision
 * to the repository before sending, so the retry loop can pick up an accepted reply whose delivery
 * failed.
 */
package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.db.GroupEntity
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Every coroutine is launched in the supplied scope, so cancelling that scope stops the retry loop
 * and any sends still in flight.
 */
class GroupInviteManager(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope
) {
    /**
     * Pause between background retry passes, after the first pass.
     */
    private val backgroundRetryIntervalMs = 45_000L

    fun start() {
        scope.launch {
            // The first pass starts 8 seconds after start is called. Each pass resends invites
            // before replies and runs one after the other within a single coroutine, so passes
            // never overlap.
            delay(8_000L)
            retryAllPendingInvites()
            retryAllPendingInviteResponses()
            while (isActive) {
                delay(backgroundRetryIntervalMs)
                retryAllPendingInvites()
                retryAllPendingInviteResponses()
            }
        }
    }

    fun sendInvitesForGroup(groupId: String) {
        scope.launch {
            sendInvitesForGroupInternal(groupId)
        }
    }

    /**
     * Invites one contact whatever that member's stored status is, unlike sendInvitesForGroup,
     * which only targets PENDING members. It uses the same creator-only check.
     */
    fun sendInviteToMember(groupId: String, contactId: Long) {
        scope.launch {
            val group = app.groupRepository.getGroup(groupId) ?: return@launch
            if (!app.groupRepository.isCreator(group, app.identityManager.fingerprint)) return@launch
            // When Tor is on, waits up to 90 seconds for the SOCKS proxy before the first
            // connection attempt.
            if (app.settingsRepository.isTorProxyEnabled()) {
                app.awaitTorSocksReady(90_000L)
            }
            deliverInvite(group, contactId)
        }
    }

    /**
     * Sends the roster of fingerprints to every ACCEPTED member, one contact at a time.
     */
    fun broadcastMemberSync(groupId: String) {
        scope.launch {
            val group = app.groupRepository.getGroup(groupId) ?: return@launch
            if (!app.groupRepository.isCreator(group, app.identityManager.fingerprint)) return@launch

            val roster = collectRosterFingerprints(groupId, group)
            // The roster always contains the creator's fingerprint, so a size below 2 means no
            // accepted member had a fingerprint that could be derived.
            if (roster.size < 2) return@launch

            val acceptedIds = app.groupRepository.getMembers(groupId)
                .filter { it.membershipStatus == "ACCEPTED" }
                .map { it.contactId }
            if (acceptedIds.isEmpty()) return@launch

            if (app.settingsRepository.isTorProxyEnabled()) {
                app.awaitTorSocksReady(90_000L)
            }
            for (contactId in acceptedIds) {
                // A member whose contact record is missing, or who can't be reached, is skipped
                // and is not retried later.
                val contact = app.contactRepository.getById(contactId) ?: continue
                if (!app.ensureConnectedForDelivery(contactId)) {
                    MeshLog.w("Group member sync: cannot reach ${contact.name}")
                    continue
                }
                val ok = app.transport.sendGroupMemberSync(groupId, roster)
                if (ok) {
                    MeshLog.i("Group member sync sent to ${contact.name} (${roster.size} members)")
                } else {
                    MeshLog.w("Group member sync failed to ${contact.name}")
                }
                // Under Tor, spaces the sends 2.5 seconds apart.
                if (app.settingsRepository.isTorProxyEnabled()) delay(2_500L)
            }
        }
    }

    /**
     * The lookup runs before any state change, so a missing creator leaves the invite unanswered
     * and untouched.
     */
    suspend fun respondToInvite(groupId: String, accepted: Boolean) {
        val group = app.groupRepository.getGroup(groupId) ?: return
        // Falls back to the first listed member when the creator isn't a known contact
        val creatorId = app.contactRepository.findByFingerprint(group.createdByFingerprint)?.id
            ?: app.groupRepository.getMembers(groupId).firstOrNull()?.contactId
            ?: run {
                MeshLog.w("Group invite response: creator contact not found for $groupId")
                return
            }

        // An acceptance is marked pending before sending, so a failed delivery stays queued for
        // retryAllPendingInviteResponses. A decline is not marked, so a failed decline is never
        // retried.
        if (accepted) {
            app.groupRepository.acceptInvite(groupId)
            app.groupRepository.markInviteResponsePending(groupId)
        } else {
            app.groupRepository.declineInvite(groupId)
        }
        val delivered = deliverInviteResponse(group, creatorId, accepted)
        if (delivered && accepted) {
            app.groupRepository.markInviteResponseSent(groupId)
        }
    }

    /**
     * Resends only acceptances, because only accepted invites are marked pending. The pending mark
     * is cleared once delivery succeeds.
     */
    private suspend fun retryAllPendingInviteResponses() {
        val pendingInvites = app.groupRepository.getGroupsWithPendingInviteResponse()
        if (pendingInvites.isEmpty()) return
        MeshLog.i("Group invite response retry: ${pendingInvites.size} group(s)")
        if (app.settingsRepository.isTorProxyEnabled()) {
            app.awaitTorSocksReady(90_000L)
        }
        for (group in pendingInvites) {
            // Uses the same creator lookup as respondToInvite: first a contact with the creator's
            // fingerprint, then the first listed member.
            val creatorId = app.contactRepository.findByFingerprint(group.createdByFingerprint)?.id
                ?: app.groupRepository.getMembers(group.id).firstOrNull()?.contactId
            if (creatorId == null) {
                MeshLog.w("Group invite response retry: creator not found for ${group.name}")
                continue
            }
            val delivered = deliverInviteResponse(group, creatorId, accepted = true)
            if (delivered) {
                app.groupRepository.markInviteResponseSent(group.id)
            }
            // Under Tor, waits 3 seconds between groups.
            if (app.settingsRepository.isTorProxyEnabled()) delay(3_000L)
        }
    }

    private suspend fun retryAllPendingInvites() {
        val myFp = app.identityManager.fingerprint
        // Looks up the groups that this identity created and that still have PENDING members.
        val groupIds = app.groupRepository.getGroupIdsWithPendingMemberInvites(myFp)
        if (groupIds.isEmpty()) return

        MeshLog.i("Group invite retry: ${groupIds.size} group(s) with pending members")
        if (app.settingsRepository.isTorProxyEnabled()) {
            app.awaitTorSocksReady(90_000L)
        }
        for (groupId in groupIds) {
            sendInvitesForGroupInternal(groupId)
            if (app.settingsRepository.isTorProxyEnabled()) delay(3_000L)
        }
    }

    /**
     * A member stays PENDING whether or not delivery succeeds, so the next background pass tries
     * again.
     */
    private suspend fun sendInvitesForGroupInternal(groupId: String) {
        val group = app.groupRepository.getGroup(groupId) ?: return
        if (!app.groupRepository.isCreator(group, app.identityManager.fingerprint)) return

        val pending = app.groupRepository.getMembers(groupId).filter {
            it.membershipStatus == "PENDING"
        }
        if (pending.isEmpty()) return

        if (app.settingsRepository.isTorProxyEnabled()) {
            app.awaitTorSocksReady(90_000L)
        }

        // The name and fingerprint are read once and passed to every deliverInvite call, instead
        // of being fetched again for each member.
        val creatorName = app.broadcastName()
        val creatorFp = app.identityManager.fingerprint

        for (member in pending) {
            val contact = app.contactRepository.getById(member.contactId) ?: continue
            val ok = deliverInvite(
                group = group,
                contactId = member.contactId,
                creatorName = creatorName,
                creatorFp = creatorFp
            )
            if (!ok) {
                MeshLog.w("Group invite still pending for ${contact.name} in ${group.name}")
            }
            if (app.settingsRepository.isTorProxyEnabled()) delay(3_000L)
        }
    }

    /**
     * The default arguments are evaluated on each call, so sendInviteToMember gets the current
     * broadcast name.
     */
    private suspend fun deliverInvite(
        group: GroupEntity,
        contactId: Long,
        creatorName: String = app.broadcastName(),
        creatorFp: String = app.identityManager.fingerprint
    ): Boolean {
        val contact = app.contactRepository.getById(contactId) ?: return false
        val tor = app.settingsRepository.isTorProxyEnabled()
        // With Tor, a contact that never connects gets 6 attempts with waits of 3, 5, 8, 12, 15
        // and 20 seconds, about 63 seconds in total. Without Tor, 3 attempts run back to back with
        // no wait.
        val maxAttempts = if (tor) 6 else 3
        val backoffMs = if (tor) longArrayOf(3_000, 5_000, 8_000, 12_000, 15_000, 20_000) else longArrayOf(2_000, 4_000)

        for (attempt in 0 until maxAttempts) {
            if (!app.ensureConnectedForDelivery(contactId)) {
                MeshLog.w("Group invite failed to connect to ${contact.name} (attempt ${attempt + 1})")
                if (tor) delay(backoffMs.getOrElse(attempt) { 15_000L })
                continue
            }
            val bound = app.transport.boundContactId
            // A connection bound to a different contact still counts as a used attempt. This stops
            // the invite from going out over another contact's session.
            if (bound == null || bound != contactId) {
                MeshLog.w("Group invite session mismatch for ${contact.name}: bound=${app.transport.boundContactId} want=$contactId")
                if (tor) delay(2_000)
                continue
            }
            if (app.transport.sendGroupInvite(group.id, group.name, creatorFp, creatorName)) {
                MeshLog.i("Group invite sent to ${contact.name} for ${group.name}")
                return true
            }
            MeshLog.w("Group invite send failed to ${contact.name} (attempt ${attempt + 1})")
            if (tor) delay(backoffMs.getOrElse(attempt) { 15_000L })
        }
        return false
    }

    /**
     * Without Tor there are 2 immediate attempts. With Tor there are 5, each failure followed by a
     * 4-second wait. A delivered acceptance also asks groupDispatcher for a full sync of the
     * group.
     */
    private suspend fun deliverInviteResponse(
        group: GroupEntity,
        creatorContactId: Long,
        accepted: Boolean
    ): Boolean {
        val tor = app.settingsRepository.isTorProxyEnabled()
        val maxAttempts = if (tor) 5 else 2
        repeat(maxAttempts) { attempt ->
            if (!app.ensureConnectedForDelivery(creatorContactId)) {
                MeshLog.w("Group invite response: cannot reach creator (attempt ${attempt + 1})")
                if (tor) delay(4_000)
                return@repeat
            }
            if (app.transport.sendGroupInviteRsp(group.id, app.identityManager.fingerprint, accepted)) {
                MeshLog.i("Group invite ${if (accepted) "accepted" else "declined"} for ${group.name}")
                if (accepted) {
                    app.groupDispatcher.requestFullGroupSync(group.id)
                }
                return true
            }
            if (tor) delay(4_000)
        }
        MeshLog.w("Group invite response delivery failed for ${group.name}")
        return false
    }

    private suspend fun collectRosterFingerprints(
        groupId: String,
        group: GroupEntity
    ): List<String> {
        // The linked set keeps the creator first and drops duplicate fingerprints. Members whose
        // key is missing or yields no fingerprint are left out.
        val roster = linkedSetOf<String>()
        roster.add(group.createdByFingerprint)
        val memberIds = app.groupRepository.getMembers(groupId)
            .filter { it.membershipStatus == "ACCEPTED" }
            .map { it.contactId }
        for (contactId in memberIds) {
            val publicKey = app.contactRepository.getById(contactId)?.publicKey ?: continue
            PublicKeyCodec.fingerprint(publicKey)?.let { roster.add(it) }
        }
        return roster.toList()
    }

}
