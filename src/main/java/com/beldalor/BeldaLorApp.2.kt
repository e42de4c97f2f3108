package com.beldalor

import android.app.Application
import androidx.room.Room
import com.beldalor.call.VoiceCallManager
import com.beldalor.crypto.IdentityManager
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.AvatarStorage
import com.beldalor.data.ContactRepository
import com.beldalor.data.GroupMessageRepository
import com.beldalor.data.GroupRepository
import com.beldalor.data.MessageRepository
import com.beldalor.data.SettingsRepository
import com.beldalor.data.db.BeldaLorDatabase
import com.beldalor.messaging.ChunkAckWaiter
import com.beldalor.messaging.DeliveryAckProcessor
import com.beldalor.messaging.GroupDispatcher
import com.beldalor.messaging.GroupInviteManager
import com.beldalor.messaging.GroupOutboxProcessor
import com.beldalor.messaging.MessageDispatcher
import com.beldalor.messaging.MessageExpiryProcessor
import com.beldalor.messaging.OutboxProcessor
import com.beldalor.messaging.TransferProgressTracker
import com.beldalor.messaging.TypingManager
import com.beldalor.network.ContactReachabilityManager
import com.beldalor.network.LanTransport
import com.beldalor.network.PresenceManager
import com.beldalor.service.CallNotifier
import com.beldalor.service.MessageNotifier
import com.beldalor.tor.EmbeddedTorManager
import com.beldalor.ui.ThemeMode
import com.beldalor.util.BatteryInfo
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BeldaLorApp : Application() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the app-wide
     * work, and Dispatchers.IO keeps the blocking database and disk calls off the main thread.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    lateinit var database: BeldaLorDatabase
        private set
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var batteryInfo: BatteryInfo
        private set
    lateinit var embeddedTorManager: EmbeddedTorManager
        private set
    lateinit var identityManager: IdentityManager
        private set
    lateinit var contactRepository: ContactRepository
        private set
    lateinit var avatarStorage: AvatarStorage
        private set
    lateinit var messageRepository: MessageRepository
        private set
    lateinit var attachmentStorage: AttachmentStorage
        private set
    lateinit var groupOutboxProcessor: GroupOutboxProcessor
        private set
    lateinit var deliveryAckProcessor: DeliveryAckProcessor
        private set
    lateinit var outboxProcessor: OutboxProcessor
        private set
    lateinit var messageExpiryProcessor: MessageExpiryProcessor
        private set
    lateinit var typingManager: TypingManager
        private set
    lateinit var transferProgressTracker: TransferProgressTracker
        private set
    lateinit var chunkAckWaiter: ChunkAckWaiter
        private set
    lateinit var voiceCallManager: VoiceCallManager
        private set
    lateinit var transport: LanTransport
        private set
    lateinit var presenceManager: PresenceManager
        private set
    lateinit var contactReachabilityManager: ContactReachabilityManager
        private set
    lateinit var messageNotifier: MessageNotifier
        private set
    lateinit var callNotifier: CallNotifier
        private set
    private var lastWifiNetworkId: String? = null

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)

    override fun onCreate() {
        super.onCreate()

        // Room needs an unbroken migration chain from every installed schema version up to the
        // current one. A new schema version needs its migration added to this list.
        database = Room.databaseBuilder(
            this,
            BeldaLorDatabase::class.java,
            "beldalor.db"
        )
            .addMigrations(
                BeldaLorDatabase.MIGRATION_1_2,
                BeldaLorDatabase.MIGRATION_2_3,
                BeldaLorDatabase.MIGRATION_3_4,
                BeldaLorDatabase.MIGRATION_4_5,
                BeldaLorDatabase.MIGRATION_5_6,
                BeldaLorDatabase.MIGRATION_6_7,
                BeldaLorDatabase.MIGRATION_7_8,
                BeldaLorDatabase.MIGRATION_8_9,
                BeldaLorDatabase.MIGRATION_9_10,
                BeldaLorDatabase.MIGRATION_10_11,
                BeldaLorDatabase.MIGRATION_11_12,
                BeldaLorDatabase.MIGRATION_12_13,
                BeldaLorDatabase.MIGRATION_13_14,
                BeldaLorDatabase.MIGRATION_14_15,
                BeldaLorDatabase.MIGRATION_15_16,
                BeldaLorDatabase.MIGRATION_16_17,
                BeldaLorDatabase.MIGRATION_17_18
            )
            .build()

        settingsRepository = SettingsRepository(this)
        batteryInfo = BatteryInfo(this)
        // The theme is read synchronously here, so the first screen starts with the stored mode
        // rather than SYSTEM.
        _themeMode.value = ThemeMode.fromKey(settingsRepository.getThemeMode())
        // This callback reads `transport`, which is only assigned inside startNetwork() further
        // down. It must not fire before that call, or the lateinit access throws.
        embeddedTorManager = EmbeddedTorManager(this, settingsRepository, appScope) {
            // Leave diagnostic Tor mode and go back to the automatic
            // bridge ladder.
            if (settingsRepository.getTorBridgeType() ==
                EmbeddedTorManager.DIAG_BUILTIN_PUBLIC_TYPE) {
                // The bridge type goes back to automatic before the diagnostic flag is cleared,
                // and both happen only when the diagnostic public type is set.
                settingsRepository.setTorBridgeType(EmbeddedTorManager.AUTO_BUILTIN_TYPE)
                settingsRepository.setTorDiagnosticMode(false)
                MeshLog.i("BeldaLorApp: auto-disabled diagnostic Tor mode after suspension")
            }
            transport.onTorReady()
        }
        batteryInfo.start {
            MeshLog.i("BeldaLorApp: battery tier changed")
        }
        identityManager = IdentityManager(this)
        avatarStorage = AvatarStorage(this)
        contactRepository =
            ContactRepository(database.contactDao(), avatarStorage)
        // Seeds each existing contact with the legacy global
        // disappearing-messages timer.
        appScope.launch {
            // This runs on appScope concurrently with the rest of onCreate, so startup does not
            // wait on the database.
            val legacy = settingsRepository.consumeLegacyAutoDeleteSeconds()
            contactRepository.applyLegacyAutoDeleteToAllContacts(legacy)
        }
        messageRepository = MessageRepository(
            this,
            database.messageDao(),
            database.messageAttachmentDao()
        )
        // The lookup lambda depends on contactRepository, which has to be assigned before this
        // line.
        groupRepository = GroupRepository(database.groupDao()) { fp ->
            contactRepository.findByFingerprint(fp)?.id
        }
        groupMessageRepository = GroupMessageRepository(
            database.groupMessageDao(),
            database.groupMessageRecipientDao(),
            database.groupRelayCacheDao()
        )
        attachmentStorage = AttachmentStorage(this)
        transferProgressTracker = TransferProgressTracker()
        typingManager = TypingManager(appScope)
        typingManager.start()
        chunkAckWaiter = ChunkAckWaiter()
        // startNetwork() runs before the dispatchers and processors are built. Everything they can
        // reach through this app object must already be assigned at this point.
        startNetwork()
        deliveryAckProcessor = DeliveryAckProcessor(this, appScope)
        messageDispatcher = MessageDispatcher(this, appScope)
        messageDispatcher.start()
        groupDispatcher = GroupDispatcher(this, appScope)
        groupInviteManager = GroupInviteManager(this, appScope)
        groupInviteManager.start()
        groupOutboxProcessor = GroupOutboxProcessor(this, appScope)
        groupOutboxProcessor.start()
        deliveryAckProcessor.start()
        // The dispatcher is passed in directly, so it must be created before this line.
        outboxProcessor = OutboxProcessor(this, messageDispatcher, appScope)
        outboxProcessor.start()
        messageExpiryProcessor = MessageExpiryProcessor(this, appScope)
        messageExpiryProcessor.start()
        // One-time purge of stale outbox entries at startup.
        appScope.launch {
            messageRepository.purgeStaleOutboxOnce()
        }
        voiceCallManager = VoiceCallManager(this, appScope)
        voiceCallManager.start()
        // Every provider is a lambda that is evaluated on each call, so it sees the current
        // identity, contacts and Wi-Fi network rather than the values at construction time.
        presenceManager = PresenceManager(
            selfFingerprintProvider = { identityManager.fingerprint },
            selfNameProvider = { android.os.Build.MODEL },
            selfRealEd25519Provider = { identityManager.legacyEd25519FingerprintOrNull() },
            contactsProvider = { contactRepository.listAll() },
            onContactVerified = { contactId ->
                appScope.launch {
                    // The update is launched on appScope, so the presence callback returns without
                    // waiting for the database write.
                    contactRepository.markLanVerified(contactId, currentWifiNetworkId())
                }
            },
            // Stores a beacon-learned LAN endpoint for the contact.
            beaconEndpointLearned = { contactId, lanIp, lanPort ->
                contactRepository.updateLanEndpointIfNeeded(
                    contactId, lanIp, lanPort, currentWifiNetworkId()
                )
            },
            contactProvenByEd25519 = { peerName ->
                contactRepository.findTorOnlyContactForLanPeer(peerName)
            },
            onIdentityStateSnapshot = { logLoopRunningOk() },
        )
        // onAppOpenPing refers to contactReachabilityManager itself. That only works because the
        // lambda runs after this assignment has completed.
        contactReachabilityManager = ContactReachabilityManager(
            context = this,
            contactsProvider = { contactRepository.listAll() },
            selfFingerprintProvider = { identityManager.fingerprint },
            selfNameProvider = { android.os.Build.MODEL },
            wifiGateProvider = { hasOpenWifiGateNow() },
            isStealthProvider = { settingsRepository.getStealthMode() },
            transportHealthProvider = { transport.transportHealth.value.mode },
            torReadyProvider = { embeddedTorManager.state.value.isReady() },
            onionOnlyIdsProvider = { transport.onionOnlyContactIdsSnapshot() },
            clearNetworkSnapshots = { peeringManager.clearNetworkSnapshots() },
            pokeDirectIps = { fingerprints -> transport.probeContacts(fingerprints) },
            requestFreshPingsForRelookup = { fingerprints ->
                transport.sendFreshPingsForRelookup(fingerprints)
            },
            isStealth = { settingsRepository.getStealthMode() },
            isRecoveryMode = { settingsRepository.getRecoveryMode() },
            verifyContactAccessible = { host, port, fp -> transport.verifyLanReachable(host, port, fp) },
            setRecoveryMode = { v -> settingsRepository.setRecoveryMode(v) },
            handleStaleLanSession = { contactId -> handleStaleLanSession(contactId) },
            hasCurrentWifi = { hasOpenWifiGateNow() },
            hasNetworkChanged = { connectivityHandler.hasNetworkChangedSinceLastCheck() },
            initialRegistryEntries = { emptyList<ContactReachabilityManager.ReachabilityRegistryEntry>() },
            onAppOpenPing = {
                contactReachabilityManager.resetFailureCounters()
                contactReachabilityManager.idlePingAll(delayMs = 12_000)
            },
            isOnTor = { embeddedTorManager.isRunning() },
            hasPendingOutbox = { id -> messageRepository.hasPendingOutbox(id) },
        )
        // Notification channels have to exist before the foreground services start, because those
        // services post their notifications into them.
        messageNotifier = MessageNotifier(this)
        callNotifier = CallNotifier(this)
        createNotificationChannels()
        registerNetworkMonitoring()
        tryStartForegroundServices()

        appScope.launch {
            peerDiscovery.peers.collect { peers ->
                MeshLog.i("BeldaLorApp: ${peers.size} LAN peers discovered")
            }
        }

        // Supplies our fingerprint to the transport's handshakes.
        transport.setLocalFingerprint {
            // This returns null while no identity is available, and it is evaluated on every
            // handshake rather than captured once.
            identityManager.getFingerprintOrNull()
        }
        // Binds a verified inbound LAN peer to its stored contact;
        // unknown fingerprints are rejected.
        transport.setOnLanPeerVerified { theirFp, socket ->
            val peer = contactRepository.findByFingerprint(theirFp)
            // The boolean result tells the transport whether to keep the inbound connection.
            // Fingerprints not found among the contacts return false.
            if (peer != null) {
                contactRepository.markLanVerified(peer.id, currentWifiNetworkId())
                setCryptoContact(peer)
                setConnectedContactId(peer.id)
                // The socket is bound last, after the verification mark, crypto contact and
                // connected id have been set for this peer.
                transport.bindContact(peer.id, socket)
                true
            } else {
                false
            }
        }
        // This records the Wi-Fi id seen once startup has finished, to serve as the starting
        // baseline.
        lastWifiNetworkId = currentWifiNetworkId()

        MeshLog.i("BeldaLorApp v2.14.11 started; identity ${identityManager.fingerprint}")
    }
}
