/*
 * Routes incoming group packets to handlers that check the group's invite state and the sender's
 * membership before storing members, texts, files or synced history. It also pulls missed history
 * from peers one page at a time. Text and file packets both pass through ensureGroup. File chunks
 * are buffered by an assembler, acked on the reply socket, and handled as a file once complete.
 * Sync requests are answered with at most SYNC_PAGE_SIZE stored messages, and a full page in a
 * response triggers a request for the next one. syncInFlight is shared by the sync launchers so
 * that an identical request is not launched while one is pending.
 */
package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.MessageType
import com.beldalor.network.GroupSyncEntry
import com.beldalor.network.IncomingPacket
import com.beldalor.network.IncomingPacketEnvelope
import com.beldalor.util.MeshLog
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every background sync runs in the given scope, so the lifetime of that scope bounds any pending
 * request.
 */
class GroupDispatcher(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope
) {
    /**
     * Used as a concurrent set of pending request keys: putIfAbsent returns non-null when a key is
     * already present, so the caller skips; each key is removed in a finally block, even after an
     * early return or a failure.
     */
    private val syncInFlight = ConcurrentHashMap<String, Boolean>()
    /**
     * Keeps partial chunk sets between calls, so chunks of one file may arrive in separate
     * packets.
     */
    private val groupFileChunkAssembler = GroupFileChunkAssembler(app.cacheDir)

    suspend fun handleIncoming(envelope: IncomingPacketEnvelope, peerContactId: Long) {
        val packet = envelope.packet
        // Packet types not listed fall through to the empty branch and are ignored.
        when (packet) {
            is IncomingPacket.GroupInvite -> handleGroupInvite(packet, peerContactId)
            is IncomingPacket.GroupInviteRsp -> handleGroupInviteRsp(packet, peerContactId)
            is IncomingPacket.GroupMemberSync -> {
                // Member lists are applied only when the sending contact is already a member of
                // that group; the other handlers do their own checks.
                if (app.groupRepository.getMemberContactIds(packet.groupId).contains(peerContactId)) {
                    handleGroupMemberSync(packet)
                }
            }
            is IncomingPacket.GroupText2 -> handleGroupText(packet, peerContactId)
            is IncomingPacket.GroupFile2Chunk -> handleGroupFileChunk(packet, peerContactId, envelope.replySocket)
            is IncomingPacket.GroupFile2 -> handleGroupFile(packet, peerContactId)
            is IncomingPacket.GroupSyncReq -> handleSyncReq(packet, peerContactId, envelope.replySocket)
            is IncomingPacket.GroupSyncRsp -> handleSyncRsp(packet, peerContactId)
            else -> {}
        }
    }

    /**
     * The invite is recorded through receiveInvite with fromId before the user is notified; no
     * membership check applies here.
     */
    private suspend fun handleGroupInvite(packet: IncomingPacket.GroupInvite, fromId: Long) {
        val group = app.groupRepository.receiveInvite(
            packet.groupId, packet.groupName, packet.creatorFingerprint, fromId
        )
        MeshLog.i("Group invite received: ${group.name} from ${packet.creatorName}")
        app.messageNotifier.notifyGroupInvite(group.id, group.name, packet.creatorName)
    }

    private suspend fun handleGroupInviteRsp(packet: IncomingPacket.GroupInviteRsp, fromId: Long) {
        val group = app.groupRepository.getGroup(packet.groupId) ?: return
        // Only the group's creator, matched by the local fingerprint, records invite responses;
        // others drop them silently.
        if (!app.groupRepository.isCreator(group, app.identityManager.fingerprint)) return
        val status = if (packet.accepted) "ACCEPTED" else "DECLINED"
        app.groupRepository.updateMemberStatus(packet.groupId, fromId, status)
        // Falls back to the numeric contact id in the log when the contact is unknown.
        val name = app.contactRepository.getById(fromId)?.name ?: fromId
        MeshLog.i("Group invite ${if (packet.accepted) "accepted" else "declined"} by $name for ${group.name}")
        // On acceptance the steps run in this order: backfill the new member into existing
        // messages, broadcast the member list, flush the outbox, then start a full sync. A decline
        // only updates the status.
        if (packet.accepted) {
            app.groupMessageRepository.backfillRecipientsForMember(packet.groupId, fromId)
            app.groupInviteManager.broadcastMemberSync(packet.groupId)
            app.groupOutboxProcessor.flushNow()
            requestFullGroupSync(packet.groupId)
        }
    }

    private suspend fun handleGroupMemberSync(packet: IncomingPacket.GroupMemberSync) {
        val group = app.groupRepository.getGroup(packet.groupId) ?: return
        // While our own invite is unanswered, member lists for the group are ignored.
        if (app.groupRepository.needsInviteResponse(group, app.identityManager.fingerprint)) {
            return
        }
        val added = app.groupRepository.syncMembersFromFingerprints(
            packet.groupId,
            packet.memberFingerprints,
            app.identityManager.fingerprint
        )
        if (added > 0) {
            MeshLog.i("Group member sync ${packet.groupId.take(8)}… +$added members (${group.name})")
        }
        // A sync is requested even when no member was added.
        requestFullGroupSync(packet.groupId)
    }

    /** Ensure we know about this group (auto-create from known fan-out). */
    private suspend fun ensureGroup(packet: IncomingPacket.GroupText2, fromId: Long): Boolean {
        var group = app.groupRepository.getGroup(packet.groupId)
        var created = false
        // An unknown group is created only when the packet's sender fingerprint equals the local
        // one; anything else for an unknown group is dropped.
        if (group == null) {
            if (packet.senderFingerprint != app.identityManager.fingerprint) {
                MeshLog.w("Dropped group msg for unknown group ${packet.groupId.take(8)}…")
                return false
            }
            val senderName = app.contactRepository.getById(fromId)?.name ?: packet.senderName
            group = app.groupRepository.ensureGroupFromNetwork(
                packet.groupId,
                senderName,
                packet.senderFingerprint,
                fromId
            )
            MeshLog.i("Group auto-created ${packet.groupId.take(8)}… ($senderName)")
            created = true
        }
        // Messages for a group whose invite we have not accepted are dropped, including a group
        // just created above.
        if (app.groupRepository.needsInviteResponse(group, app.identityManager.fingerprint)) {
            MeshLog.w("Dropped group msg — invite not accepted for ${group.name}")
            return false
        }
        val members = app.groupRepository.getMembers(group.id)
        if (members.any { it.contactId == fromId }) return true
        // In an existing group a non-member is rejected; in a group created by this call the
        // sender is added and marked ACCEPTED, so the next message passes the check above.
        if (!created) {
            MeshLog.w("Dropped group msg from non-member for ${group.name}")
            return false
        }
        app.groupRepository.addMember(group.id, fromId)
        app.groupRepository.updateMemberStatus(group.id, fromId, "ACCEPTED")
        return true
    }

    private suspend fun handleGroupText(packet: IncomingPacket.GroupText2, fromId: Long) {
        if (!ensureGroup(packet, fromId)) return
        // The group is read again after ensureGroup so that the auto-delete setting of a newly
        // created group is used; a missing group gives 0.
        val group = app.groupRepository.getGroup(packet.groupId)
        val msg = app.groupMessageRepository.receiveIncoming(
            packet.groupId,
            packet.messageId,
            packet.senderFingerprint,
            packet.senderName,
            packet.content,
            packet.logicalTimestamp,
            app.identityManager.fingerprint,
            messageType = packet.messageType,
            autoDeleteSeconds = group?.autoDeleteSeconds ?: 0L,
            replyToClientMessageId = packet.replyToMessageId,
            replyPreview = packet.replyPreview
        )
        // Logged only when receiveIncoming returns a message.
        if (msg != null) {
            MeshLog.i("Group msg ${packet.groupId.take(8)}… from ${packet.senderName}")
        }
    }

    private suspend fun handleGroupFileChunk(
        packet: IncomingPacket.GroupFile2Chunk,
        fromId: Long,
        replySocket: Socket
    ) {
        // Stale partial transfers are purged whenever any chunk arrives, before the new one is
        // ingested.
        groupFileChunkAssembler.purgeStale()
        val result = groupFileChunkAssembler.ingest(packet)
        // Only accepted chunks are acked.
        if (result.accepted) {
            app.transport.sendChunkAck(packet.messageId, packet.chunkIndex, replySocket)
        }
        // assembledGroupFile stays null until the last chunk completes the file.
        val assembled = result.assembledGroupFile ?: return
        handleGroupFile(assembled, fromId)
    }

    private suspend fun handleGroupFile(packet: IncomingPacket.GroupFile2, fromId: Long) {
        // Built only to reuse ensureGroup, which reads the group id, sender fingerprint and sender
        // name; reply fields are not needed there.
        val textPacket = IncomingPacket.GroupText2(
            groupId = packet.groupId,
            messageId = packet.messageId,
            senderFingerprint = packet.senderFingerprint,
            senderName = packet.senderName,
            logicalTimestamp = packet.logicalTimestamp,
            content = packet.caption
        )
        if (!ensureGroup(textPacket, fromId)) return
        // Data is checked against its MIME type before anything is written to storage.
        if (!AttachmentStorage.isValidAttachmentData(packet.data, packet.mimeType)) {
            MeshLog.w("Rejected invalid group attachment ${packet.messageId}")
            return
        }
        val file = app.attachmentStorage.storeBytesForGroup(
            packet.groupId, packet.fileName, packet.mimeType, packet.data
        )
        val group = app.groupRepository.getGroup(packet.groupId)
        // Arguments are positional here, so their order must match receiveIncoming's parameter
        // list.
        val msg = app.groupMessageRepository.receiveIncoming(
            packet.groupId,
            packet.messageId,
            packet.senderFingerprint,
            packet.senderName,
            packet.caption,
            packet.logicalTimestamp,
            app.identityManager.fingerprint,
            MessageType.fromMime(packet.mimeType),
            file.absolutePath,
            packet.fileName,
            packet.mimeType,
            group?.autoDeleteSeconds ?: 0L,
            packet.replyToMessageId,
            packet.replyPreview
        )
        if (msg != null) {
            MeshLog.i("Group file ${packet.groupId.take(8)}… ${packet.fileName} from ${packet.senderName}")
        }
    }

    private suspend fun handleSyncReq(packet: IncomingPacket.GroupSyncReq, fromId: Long, replySocket: Socket) {
        val group = app.groupRepository.getGroup(packet.groupId) ?: return
        if (app.groupRepository.needsInviteResponse(group, app.identityManager.fingerprint)) {
            return
        }
        // History is served only once we have accepted the invite and the requester is a member.
        if (!app.groupRepository.getMemberContactIds(group.id).contains(fromId)) return
        // The requested limit is clamped, so 500 becomes 100 and 0 or a negative limit becomes 1.
        val messages = app.groupMessageRepository.getMessagesForSync(
            packet.groupId,
            packet.afterLogicalTimestamp,
            packet.limit.coerceIn(1, SYNC_PAGE_SIZE)
        )
        // Entries carry the attachment name and MIME type but no file bytes, so synced attachments
        // arrive as metadata only.
        val entries = messages.map { m ->
            GroupSyncEntry(
                messageId = m.clientMessageId,
                senderFingerprint = m.senderFingerprint,
                senderName = m.senderName,
                logicalTimestamp = m.logicalTimestamp,
                content = m.text,
                messageType = m.messageType,
                attachmentName = m.attachmentName,
                mimeType = m.mimeType,
                replyToMessageId = m.replyToClientMessageId,
                replyPreview = m.replyPreview
            )
        }
        // The response goes back on the socket the request arrived on.
        app.transport.sendGroupSyncRsp(packet.groupId, entries, replySocket)
    }

    private suspend fun handleSyncRsp(packet: IncomingPacket.GroupSyncRsp, fromId: Long) {
        val group = app.groupRepository.getGroup(packet.groupId) ?: return
        if (app.groupRepository.needsInviteResponse(group, app.identityManager.fingerprint)) {
            return
        }
        // The same invite and membership checks as for requests apply to responses.
        if (!app.groupRepository.getMemberContactIds(group.id).contains(fromId)) return
        for (m in packet.messages) {
            app.groupMessageRepository.receiveIncoming(
                packet.groupId,
                m.messageId,
                m.senderFingerprint,
                m.senderName,
                m.content,
                m.logicalTimestamp,
                app.identityManager.fingerprint,
                messageType = m.messageType,
                attachmentName = m.attachmentName,
                mimeType = m.mimeType,
                autoDeleteSeconds = group.autoDeleteSeconds,
                replyToClientMessageId = m.replyToMessageId,
                replyPreview = m.replyPreview
            )
        }
        if (packet.messages.isNotEmpty()) {
            MeshLog.i("Group sync ${packet.groupId.take(8)}… +${packet.messages.size} msgs (${group.name})")
        }
        // Only a full page can imply more. For example, timestamps from 40 to 90 give after = 89.
        // A page entirely at 90 gives after = 90, since 89 would ask for the same page again.
        if (packet.messages.size >= SYNC_PAGE_SIZE) {
            val cursor = packet.messages.maxOf { it.logicalTimestamp }
            // The page may end among messages sharing its last timestamp, so that timestamp is
            // asked for again (stored copies are skipped by id), unless the whole page holds it.
            val after = if (packet.messages.minOf { it.logicalTimestamp } < cursor) cursor - 1 else cursor
            requestGroupSyncPage(fromId, packet.groupId, after)
        }
    }

    /**
     * Asks every member for history from timestamp 0. When the Tor proxy is enabled, it first
     * waits on awaitTorSocksReady(60_000), then spaces the requests 2 s apart.
     */
    fun requestFullGroupSync(groupId: String) {
        scope.launch {
            val group = app.groupRepository.getGroup(groupId) ?: return@launch
            if (app.groupRepository.needsInviteResponse(group, app.identityManager.fingerprint)) {
                return@launch
            }
            if (app.settingsRepository.isTorProxyEnabled()) {
                app.awaitTorSocksReady(60_000)
            }
            val members = app.groupRepository.getMemberContactIds(groupId)
            for (mid in members) {
                requestGroupSyncPage(mid, groupId, 0)
                if (app.settingsRepository.isTorProxyEnabled()) {
                    delay(2_000)
                }
            }
        }
    }

    /**
     * At most one pass per peer runs at a time. The pass returns early if the peer cannot be
     * reached, and skips groups still awaiting our invite response. Under Tor, requests are spaced
     * 1.5 s apart.
     */
    fun requestSyncFromPeer(peerContactId: Long) {
        val key = "sync-$peerContactId"
        if (syncInFlight.putIfAbsent(key, true) != null) return
        scope.launch {
            try {
                if (!app.ensureConnectedForDelivery(peerContactId)) return@launch
                app.groupRepository.getGroupsForContact(peerContactId).forEach { g ->
                    if (app.groupRepository.needsInviteResponse(g, app.identityManager.fingerprint)) {
                        return@forEach
                    }
                    requestGroupSyncPage(peerContactId, g.id, 0)
                    if (app.settingsRepository.isTorProxyEnabled()) {
                        delay(1_500)
                    }
                }
            } finally {
                syncInFlight.remove(key)
            }
        }
    }

    private fun requestGroupSyncPage(peerContactId: Long, groupId: String, afterTs: Long) {
        // The key includes the cursor, so different pages for one peer and group can be pending
        // together, but not the same page twice.
        val key = "sync-$peerContactId-$groupId-$afterTs"
        if (syncInFlight.putIfAbsent(key, true) != null) return
        scope.launch {
            try {
                // Connection to the peer is ensured before the request is sent; if that fails,
                // nothing is sent and the key is still released.
                if (!app.ensureConnectedForDelivery(peerContactId)) return@launch
                app.transport.sendGroupSyncReq(groupId, afterTs, SYNC_PAGE_SIZE)
            } finally {
                syncInFlight.remove(key)
            }
        }
    }

    companion object {
        /**
         * Caps the page a request may receive and is the page size this node asks for; a response
         * of this size triggers the next page request.
         */
        private const val SYNC_PAGE_SIZE = 100
    }
}
