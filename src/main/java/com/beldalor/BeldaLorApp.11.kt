package com.beldalor

import android.app.Application
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BeldaLorApp : Application() {

    /**
     * SupervisorJob keeps one failed debug job from cancelling the scope or the other jobs; IO
     * suits the database and network calls.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Debug: queue a text message to a contact, connect and flush its outbox. */
    fun scheduleDebugSendText(contactId: Long, text: String) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            val contact = contactRepository.getById(contactId)
            if (contact == null) {
                MeshLog.w("DEBUG_SEND_TEXT: contact $contactId not found")
                return@launch
            }
            // The message is queued before connecting. A failed connect is only logged, and the
            // flush still runs.
            messageRepository.createOutgoingText(contactId, text)
            val connected = connectToContact(contact)
            if (!connected.success) {
                MeshLog.w("DEBUG_SEND_TEXT: connect failed ${connected.error}")
            }
            outboxProcessor.flushForContact(contactId)
            MeshLog.i("DEBUG_SEND_TEXT: queued to ${contact.name}")
        }
    }

    /** Debug: enable built-in Tor and wait for its SOCKS port. */
    fun scheduleDebugEnableTor() {
        if (!BuildConfig.DEBUG) return
        wakeForAutomation()
        appScope.launch {
            settingsRepository.saveTorSettings(
                enabled = true,
                onionAddress = settingsRepository.ownOnionAddress
            )
            updateTorTransport()
            embeddedTorManager.startIfNeeded()
            // Waits up to 180,000 ms (3 minutes). The result is only logged.
            val ready = awaitTorSocksReady(180_000L)
            // Read again after Tor starts because the address may still be null, which is logged
            // as "pending".
            val onion = settingsRepository.ownOnionAddress
            MeshLog.i("DEBUG_ENABLE_TOR: socks=$ready onion=${onion ?: "pending"}")
        }
    }

    fun scheduleDebugDeleteTestGroups() {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            val testGroupIds = database.groupMessageDao().getGroupIdsWithTestMessages().toSet()
            var removed = 0
            val removedNames = mutableListOf<String>()
            for (group in database.groupDao().getAllGroups()) {
                val trimmed = group.name.trim()
                // Names are matched after trimming and ignoring case, so " testgroup-2 " matches.
                // The equals check is covered by startsWith. Groups holding test messages match
                // whatever their name.
                val isTestGroup = trimmed.equals("TestGroup", ignoreCase = true) ||
                    trimmed.startsWith("TestGroup", ignoreCase = true) ||
                    group.id in testGroupIds
                if (!isTestGroup) continue
                groupRepository.deleteGroup(group.id)
                removed++
                removedNames.add("${group.name} (${group.id.take(8)}…)")
            }
            MeshLog.i(
                "DEBUG_DELETE_TEST_GROUPS: removed $removed — ${removedNames.joinToString(", ")}"
            )
        }
    }

    fun scheduleDebugDeleteAllGroups() {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            // The log reports this list as read before deletion.
            val groups = database.groupDao().getAllGroups()
            for (group in groups) {
                groupRepository.deleteGroup(group.id)
            }
            MeshLog.i(
                "DEBUG_DELETE_ALL_GROUPS: removed ${groups.size} — ${groups.map { it.name }.joinToString(", ")}"
            )
        }
    }

    /** Debug: create a group and send invites. */
    fun scheduleDebugCreateGroup(name: String, memberContactIds: List<Long>) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            val group = groupRepository.createGroup(
                name = name,
                memberContactIds = memberContactIds,
                ownerFingerprint = identityManager.getFingerprint()
            )
            groupInviteManager.sendInvitesForGroup(group.id)
            MeshLog.i("DEBUG_CREATE_GROUP: id=${group.id} name=${group.name} members=$memberContactIds")
        }
    }

    /** Debug: re-send invites for a group. */
    fun scheduleDebugResendGroupInvites(groupId: String) {
        if (!BuildConfig.DEBUG) return
        // Unlike the launched helpers, this runs on the caller's thread.
        groupInviteManager.sendInvitesForGroup(groupId)
    }

    /** Debug: broadcast the group's current member list. */
    fun scheduleDebugBroadcastGroupMemberSync(groupId: String) {
        if (!BuildConfig.DEBUG) return
        groupInviteManager.broadcastMemberSync(groupId)
    }
}
