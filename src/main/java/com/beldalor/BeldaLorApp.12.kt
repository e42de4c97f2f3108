package com.beldalor

import android.app.Application
import com.beldalor.call.VoiceCallManager
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.GroupMessageRepository
import com.beldalor.data.GroupRepository
import com.beldalor.data.MessageType
import com.beldalor.debug.DebugTransfer
import com.beldalor.messaging.GroupInviteManager
import com.beldalor.network.LanTransport
import com.beldalor.network.PeerDiscovery
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BeldaLorApp : Application() {

    lateinit var groupInviteManager: GroupInviteManager
    lateinit var groupMessageRepository: GroupMessageRepository
    lateinit var groupRepository: GroupRepository

    lateinit var transport: LanTransport
        private set
    lateinit var peerDiscovery: PeerDiscovery
        private set
    lateinit var voiceCallManager: VoiceCallManager
        private set
    private var isPeerDiscoveryRunning = false
    private var presenceRunning = false
    private var reachabilityRunning = false

    /**
     * With SupervisorJob, a failing debug job does not cancel the other jobs in the scope.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun scheduleDebugRespondGroupInvite(groupId: String, accepted: Boolean) {
        // In release builds these debug hooks return without doing anything.
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            groupInviteManager.respondToInvite(groupId, accepted)
        }
    }

    fun scheduleDebugSendGroupFile(groupId: String, path: String) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            // A missing group, unreadable file or invalid file is logged and the job ends before
            // anything is queued.
            val group = groupRepository.getGroup(groupId) ?: run {
                MeshLog.w("DEBUG_SEND_GROUP_FILE: group $groupId not found")
                return@launch
            }
            val source = DebugTransfer.resolveReadableFile(this@BeldaLorApp, path) ?: run {
                MeshLog.w("DEBUG_SEND_GROUP_FILE: file not readable: $path")
                return@launch
            }
            val mime = attachmentStorage.guessMime(source)
            if (!AttachmentStorage.isValidFile(source, mime)) {
                MeshLog.w("DEBUG_SEND_GROUP_FILE: invalid file: ${source.absolutePath}")
                return@launch
            }
            val recipients = groupRepository.getAcceptedMemberContactIds(groupId)
            groupMessageRepository.createOutgoingAttachment(
                groupId = groupId,
                sourceFile = source,
                originalName = source.name,
                mime = mime,
                messageType = MessageType.fromMime(mime),
                previewText = "group-file-${source.name}",
                senderFingerprint = identityManager.fingerprint,
                senderName = broadcastName(),
                recipientContactIds = recipients
            )
            MeshLog.i(
                "DEBUG_SEND_GROUP_FILE: queued ${source.name} (${source.length()} B) " +
                    "to group ${group.name} recipients=${recipients.size}"
            )
            // Delivery runs only after the attachment has been persisted as outgoing.
            deliverGroupOutgoing(groupId)
            MeshLog.i("DEBUG_SEND_GROUP_FILE: flush done ${source.name} to group ${group.name}")
        }
    }

    fun scheduleDebugSendGroupText(groupId: String, text: String) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            val group = groupRepository.getGroup(groupId) ?: run {
                MeshLog.w("DEBUG_SEND_GROUP_TEXT: group $groupId not found")
                return@launch
            }
            val recipients = groupRepository.getAcceptedMemberContactIds(groupId)
            groupMessageRepository.createOutgoing(
                groupId = groupId,
                text = text,
                senderFingerprint = identityManager.fingerprint,
                senderName = broadcastName(),
                recipientContactIds = recipients
            )
            deliverGroupOutgoing(groupId)
            // Unlike the file path, sending text also asks for a full group sync.
            groupDispatcher.requestFullGroupSync(groupId)
            MeshLog.i("DEBUG_SEND_GROUP_TEXT: sent to group ${group.name}")
        }
    }

    /** Start TCP listener only — does not scan the network until the user asks. */
    fun startNetwork() {
        transport = LanTransport(settingsRepository.tcpPort) { socket -> NetworkInfo.bindSocketToWifi(this, socket) }.also {
            it.transferProgressTracker = transferProgressTracker
            it.chunkAckWaiter = chunkAckWaiter
            // The lambda reads the transport property each time it is called. By then the
            // assignment has finished, so it sees the current instance.
            it.resolveContactId = {
                transport.boundContactId
            }
            it.onConnectionReady = {
                ensureCryptoForConnectedPeer()
            }
            // The call state is checked again each time transport consults this lambda.
            it.callLocked = { isCallActive() }
            it.startServer()
        }

        peerDiscovery = PeerDiscovery(
            context = this,
            getName = { broadcastName() },
            getLocalIp = { localIp() },
            getTcpPort = { settingsRepository.tcpPort }
        )
        MeshLog.i("Network started on port ${settingsRepository.tcpPort} (discovery off)")
    }

    /** Start LAN scan beacons, or rescan if they are already running. */
    fun startPeerDiscovery() {
        // Before startNetwork has run there is no discovery instance, so the call does nothing.
        if (!::peerDiscovery.isInitialized) return
        // A repeat call rescans instead of starting beacons a second time.
        if (isPeerDiscoveryRunning) {
            peerDiscovery.rescan()
            return
        }
        peerDiscovery.start()
        isPeerDiscoveryRunning = true
        MeshLog.i("Peer discovery started manually")
    }

    /** Stop LAN scan beacons. */
    fun stopPeerDiscovery() {
        // Stopping twice, or before anything has started, does nothing.
        if (!::peerDiscovery.isInitialized) return
        if (!isPeerDiscoveryRunning) return
        peerDiscovery.stop()
        isPeerDiscoveryRunning = false
        MeshLog.i("Peer discovery stopped")
    }

    fun restartNetwork() {
        // Both flags are captured first because stopPeerDiscovery and the presence branch below
        // clear them before the network is rebuilt.
        val wasDiscovering = isPeerDiscoveryRunning
        val wasPresence = presenceRunning
        stopPeerDiscovery()
        if (::voiceCallManager.isInitialized) {
            voiceCallManager.stop()
        }
        if (presenceRunning) {
            presenceManager.stop()
            presenceRunning = false
        }
        if (::transport.isInitialized) {
            transport.stop()
        }
        // This creates a new transport and a new PeerDiscovery. The discovery flag is already
        // false at this point, so startPeerDiscovery calls start() on the new instance rather than
        // rescan().
        startNetwork()
        if (wasDiscovering) {
            startPeerDiscovery()
        }
        if (wasPresence) {
            updatePresenceState()
        }
        // Only this method's stop and start touch reachabilityRunning, so it keeps its value
        // across the restart.
        if (reachabilityRunning) {
            contactReachabilityManager.stop()
            contactReachabilityManager.start()
        }
    }

}
