/*
 * Tests GroupRepository and GroupMessageRepository together on the shared database. The tests
 * cover creating a group, receiving and answering invites, syncing members from a roster of
 * fingerprints, per-recipient delivery of outgoing group messages, expiry, and paging of messages
 * for sync. ownFp is this device's fingerprint as the repositories are given it, passed wherever
 * they must tell this device's entries from others'.
 */
package com.beldalor.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupRepositoryTest : DataLayerTest() {
    private val ownFp = "AA BB CC DD EE FF 00 11"

    @Test
    fun createdGroupMessageGetsRecipientRowsPerMember() = runBlocking {
        val ala = contact("Ala", "192.168.1.5")
        val ola = contact("Ola", "192.168.1.6")
        // The name is trimmed and the repeated ala collapses, leaving two member rows, both
        // PENDING.
        val group = groups.createGroup(" Team ", listOf(ala, ola, ala), ownFp)
        assertEquals(listOf("Team"), groups.observeGroups().first().map { it.name })
        assertEquals(listOf("PENDING", "PENDING"), groups.getMembers(group.id).map { it.membershipStatus })
        // While its members are PENDING, the group is listed as having member invites pending.
        assertEquals(listOf(group.id), groups.getGroupIdsWithPendingMemberInvites(ownFp))
        groups.updateMemberStatus(group.id, ala, "ACCEPTED")
        // Only accepted members count here, so ola is left out.
        assertEquals(listOf(ala), groups.getAcceptedMemberContactIds(group.id))

        val msg = groupMessages.createOutgoing(group.id, "hi", ownFp, "Me", listOf(ala, ola), autoDeleteSeconds = 60)
        val now = System.currentTimeMillis()
        // Both recipients are pending at creation time.
        assertEquals(setOf(ala, ola), groupMessages.getPendingRecipients(group.id, msg.clientMessageId, now).map { it.recipientContactId }.toSet())
        groupMessages.markRecipientDelivered(group.id, msg.clientMessageId, ala)
        // Ola is marked failed with a time 15 s ahead; after that neither recipient is pending at
        // now.
        groupMessages.markRecipientFailed(group.id, msg.clientMessageId, ola, now + 15_000)
        assertEquals(emptyList<Any>(), groupMessages.getPendingRecipients(group.id, msg.clientMessageId, now))
        assertEquals(mapOf(ala to "DELIVERED", ola to "FAILED"), groupMessages.getRecipients(group.id, msg.clientMessageId).associate { it.recipientContactId to it.status })
        // With autoDeleteSeconds = 60, the message counts as expired at now + 61 s.
        assertEquals(listOf(msg.clientMessageId), groupMessages.getExpiredMessages(now + 61_000).map { it.clientMessageId })

        groups.deleteGroup(group.id)
        // Deleting the group removes its messages as well.
        assertTrue(groupMessages.observeMessages(group.id).first().isEmpty())
    }

    @Test
    fun inviteReceived_acceptedOrDeclined() = runBlocking {
        val creatorFp = key(1).second
        val creator = contact("Ala", "192.168.1.5", seed = 1)
        // The invite is stored with the creator's fingerprint and the contact it came from, and
        // its local status starts as PENDING.
        val invite = groups.receiveInvite("g-1", "Club", creatorFp, creator)
        assertEquals("PENDING", invite.localMembershipStatus)
        assertTrue(groups.needsInviteResponse(invite, ownFp))
        assertEquals(listOf("g-1"), groups.observePendingInvites().first().map { it.id })

        groups.acceptInvite("g-1")
        // Once accepted and with its response marked pending, the group leaves the invite list and
        // joins those whose reply is still to be sent.
        groups.markInviteResponsePending("g-1")
        assertEquals(listOf("g-1"), groups.getGroupsWithPendingInviteResponse().map { it.id })
        assertTrue(groups.observePendingInvites().first().isEmpty())
        // The creator's roster names a member this device knows as a contact.
        val ola = contact("Ola", "192.168.1.6", seed = 2)
        // Of the roster, the creator is already a member and ownFp is this device, so only seed
        // 2's fingerprint adds a contact, giving a count of 1.
        assertEquals(1, groups.syncMembersFromFingerprints("g-1", listOf(creatorFp, key(2).second, ownFp), ownFp))
        // An invite for this group from a contact that is not its creator adds no member.
        groups.receiveInvite("g-1", "Club", creatorFp, contact("Eve", "192.168.1.7", seed = 3))
        // The members remain the creator and Ola; Eve is not among them.
        assertEquals(setOf(creator, ola), groups.getMemberContactIds("g-1").toSet())

        groups.receiveInvite("g-2", "Other", creatorFp, creator)
        groups.declineInvite("g-2")
        // A declined invite leaves no group row.
        assertNull(groups.getGroup("g-2"))
    }

    @Test
    fun incomingGroupMessageStoredOnce_andServedInSyncPages() = runBlocking {
        val creator = contact("Ala", "192.168.1.5")
        groups.receiveInvite("g-1", "Club", "FP", creator)
        val own = groupMessages.createOutgoing("g-1", "mine", ownFp, "Me", listOf(creator))
        // The same message id arrives twice but is stored once, with a logical timestamp one above
        // mine.
        repeat(2) { groupMessages.receiveIncoming("g-1", "m-1", "FP", "Ala", "hers", own.logicalTimestamp + 1, ownFp) }
        assertEquals(listOf("mine", "hers"), groupMessages.observeMessages("g-1").first().map { it.text })

        assertEquals(listOf("mine", "hers"), groupMessages.getMessagesForSync("g-1", 0, 100).map { it.text })
        assertEquals(listOf("mine"), groupMessages.getMessagesForSync("g-1", 0, 1).map { it.text })
        // The lower bound is exclusive: starting at own's timestamp leaves only hers.
        assertEquals(listOf("hers"), groupMessages.getMessagesForSync("g-1", own.logicalTimestamp, 100).map { it.text })
        // The relay cache alone still serves a message whose row was deleted here.
        groupMessages.deleteMessage(groupMessages.observeMessages("g-1").first().last())
        assertEquals(listOf("mine", "hers"), groupMessages.getMessagesForSync("g-1", 0, 100).map { it.text })
        // The maximum comes from the message rows, not the relay cache: with hers deleted, own's
        // timestamp is the highest.
        assertEquals(own.logicalTimestamp, groupMessages.maxLogicalTimestamp("g-1"))
    }
}
