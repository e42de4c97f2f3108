/*
 * Builds the app-wide object graph and decides when Tor, presence beacons, reachability probing
 * and the keepalive foreground service run, based on network, lifecycle, call and settings state.
 * onCreate opens the database, creates the repositories and the transport, then starts the
 * messaging, call, presence and reachability components, which call back into this object through
 * lambdas and methods. Outbound sessions go through one path: ensureConnected,
 * ensureConnectedForDelivery, ensureConnectedForCall, waitForPeerBind and the chat session keeper
 * all call attemptOutboundConnect. That method runs one attempt at a time under a mutex and uses
 * connectToContact to reuse, switch or open the transport's bound peer session. Network callbacks
 * and foreground/background events rerun the start/stop decisions, and restartNetwork rebuilds the
 * transport and discovery while keeping their running state.
 */
package com.beldalor

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.room.Room
import com.beldalor.call.CallMediaPath
import com.beldalor.call.CallMediaPathResolver
import com.beldalor.call.CallPhase
import com.beldalor.call.VoiceCallManager
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.crypto.IdentityManager
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.crypto.SessionCrypto
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.AvatarStorage
import com.beldalor.data.ContactRepository
import com.beldalor.data.GroupMessageRepository
import com.beldalor.data.GroupRepository
import com.beldalor.data.MessageRepository
import com.beldalor.data.MessageType
import com.beldalor.data.SettingsRepository
import com.beldalor.data.db.BeldaLorDatabase
import com.beldalor.data.db.ContactEntity
import com.beldalor.debug.DebugTransfer
import com.beldalor.messaging.ChunkAckWaiter
import com.beldalor.messaging.DeliveryAckProcessor
import com.beldalor.messaging.DeliveryConnectMode
import com.beldalor.messaging.DeliveryConnectOptions
import com.beldalor.messaging.GroupDispatcher
import com.beldalor.messaging.GroupInviteManager
import com.beldalor.messaging.GroupOutboxProcessor
import com.beldalor.messaging.MessageDispatcher
import com.beldalor.messaging.MessageExpiryProcessor
import com.beldalor.messaging.OutboxProcessor
import com.beldalor.messaging.TransferDirection
import com.beldalor.messaging.TransferProgressTracker
import com.beldalor.messaging.TypingManager
import com.beldalor.network.ConnectionResult
import com.beldalor.network.ContactEndpoint
import com.beldalor.network.ContactReachabilityManager
import com.beldalor.network.LanTransport
import com.beldalor.network.PeerDiscovery
import com.beldalor.network.PresenceManager
import com.beldalor.network.SocksProxy
import com.beldalor.service.BeldaLorForegroundService
import com.beldalor.service.CallNotifier
import com.beldalor.service.MessageNotifier
import com.beldalor.tor.EmbeddedTorManager
import com.beldalor.ui.ThemeMode
import com.beldalor.util.BatteryInfo
import com.beldalor.util.LocaleHelper
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import com.beldalor.util.OnionAddress
import com.beldalor.util.PeerAddress
import com.beldalor.util.peerHostsMatch
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Application entry point. Provides dependency access to UI and services.
 */
class BeldaLorApp : Application() {
    /**
     * Assigned once in onCreate with the full migration chain; the repositories below wrap its
     * DAOs, and only the debug group cleanup queries the DAOs directly.
     */
    lateinit var database: BeldaLorDatabase
        private set

    lateinit var contactRepository: ContactRepository
        private set

    lateinit var messageRepository: MessageRepository
        private set

    lateinit var groupRepository: GroupRepository

    lateinit var groupMessageRepository: GroupMessageRepository

    lateinit var identityManager: IdentityManager
        private set

    lateinit var peerDiscovery: PeerDiscovery
        private set

    /**
     * Replaced on every startNetwork call. The lambdas in this class read the property each time
     * they run, so after restartNetwork they see the new transport, while any reference kept
     * elsewhere still points at the stopped one.
     */
    lateinit var transport: LanTransport
        private set

    /**
     * Stays null until the first startNetwork, and the filterNotNull in transports hides that null
     * from collectors.
     */
    private val currentTransport = MutableStateFlow<LanTransport?>(null)

    /**
     * Each transport startNetwork builds. Its packet and connection collectors follow this flow, so
     * they move to the new transport when restartNetwork replaces it.
     */
    val transports: Flow<LanTransport> = currentTransport.filterNotNull()

    lateinit var messageDispatcher: MessageDispatcher

    lateinit var groupDispatcher: GroupDispatcher

    lateinit var groupInviteManager: GroupInviteManager

    lateinit var attachmentStorage: AttachmentStorage
        private set

    lateinit var avatarStorage: AvatarStorage
        private set

    lateinit var typingManager: TypingManager
        private set

    lateinit var batteryInfo: BatteryInfo
        private set

    lateinit var voiceCallManager: VoiceCallManager
        private set

    lateinit var presenceManager: PresenceManager
        private set

    lateinit var embeddedTorManager: EmbeddedTorManager
        private set

    lateinit var outboxProcessor: OutboxProcessor
        private set

    lateinit var groupOutboxProcessor: GroupOutboxProcessor
        private set

    lateinit var messageExpiryProcessor: MessageExpiryProcessor
        private set

    lateinit var messageNotifier: MessageNotifier
        private set

    lateinit var callNotifier: CallNotifier
        private set

    lateinit var settingsRepository: SettingsRepository
        private set

    lateinit var chunkAckWaiter: ChunkAckWaiter
        private set

    lateinit var deliveryAckProcessor: DeliveryAckProcessor
        private set

    lateinit var contactReachabilityManager: ContactReachabilityManager
        private set

    lateinit var transferProgressTracker: TransferProgressTracker
        private set

    /**
     * Contact that the current session was made for. connectToContact, LAN peer verification and
     * crypto auto-binding set it, and dropping a stale LAN session clears it. connectToContact
     * sets it before trying any endpoint, so it can name a contact whose connection attempt then
     * failed.
     */
    var connectedContactId: Long? = null

    /**
     * Contact whose chat is open. It is assigned outside this class. While it is non-null,
     * shouldRunTor keeps Tor on, the session keeper keeps running for that id, and background
     * deliveries to it get the longer interactive bind timeouts. It is also the first choice when
     * a network change reroutes the session.
     */
    var activeChatContactId: Long? = null

    /**
     * SupervisorJob keeps a failing launched coroutine from cancelling the scope or its siblings.
     * Every launch here runs on the IO dispatcher unless it switches.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Incremented by onAppForeground and decremented, never below zero, by onAppBackground.
     * wakeForAutomation can raise it to 1 with no activity behind it.
     */
    private var foregroundActivityCount = 0

    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Wi-Fi fingerprint seen on the last network event, compared to detect a move between
     * networks. Two nulls in a row compare equal, so they do not count as a change.
     */
    private var lastWifiNetworkId: String? = null

    /**
     * Held by attemptOutboundConnect, so its transfer and call checks and the whole
     * connectToContact run for one contact at a time.
     */
    private val sessionEstablishMutex = Mutex()

    /**
     * Contact whose public key builds the transport's SessionCrypto. ensureSessionCrypto uses it
     * as its default argument.
     */
    private var cryptoContact: ContactEntity? = null

    /**
     * Mirrors whether presenceManager.start was called without a later stop, so start and stop are
     * each issued once.
     */
    private var presenceRunning = false

    /**
     * Same guard for contactReachabilityManager. restartNetwork also reads it to decide whether to
     * restart that manager.
     */
    private var reachabilityRunning = false

    /**
     * At most one keeper runs. Starting a keeper for any contact cancels the previous job first.
     */
    private var chatSessionKeeperJob: Job? = null

    /**
     * Collects the current PeerDiscovery's peers. It is cancelled and replaced together with the
     * discovery object on every startNetwork.
     */
    private var peerDiscoveryCollectorJob: Job? = null

    /**
     * True only between startPeerDiscovery and stopPeerDiscovery. startNetwork does not reset it
     * when it replaces peerDiscovery, which is why restartNetwork stops discovery before
     * rebuilding.
     */
    var isPeerDiscoveryRunning = false
        private set

    /**
     * Wall-clock milliseconds until which debug automation keeps the app treated as foreground.
     * The initial 0 means no hold, because the current time is always past it.
     */
    private var automationHoldUntilMs: Long = 0

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)

    /** Active UI theme. */
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    /**
     * Last contact for which an enabled E2E session was logged, so rebuilding the same contact's
     * session does not repeat the log line.
     */
    private var lastSessionReadyContactId: Long? = null

    /**
     * Registered as the default-network callback. Availability, loss and capability changes all
     * rerun the same checks, so one network switch can call onNetworkChanged several times in a
     * row.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            onNetworkChanged()
        }

        override fun onLost(network: Network) {
            onNetworkChanged()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            onNetworkChanged()
        }
    }

    /**
     * Wraps the base context with the saved language before anything else runs. Strings fetched
     * with getString, such as channel names, connection errors and Tor suspend reasons, then come
     * out in that language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.readSavedLanguage(base)))
    }

    /**
     * Computed on first use only. broadcastName passes it to settingsRepository.displayName.
     */
    private val defaultDeviceName: String by lazy {
        // Only ASCII letters and digits survive, so a model made entirely of other characters
        // yields an empty part and a name like "BeldaLor--a3f".
        val model = Build.MODEL.replace(Regex("[^a-zA-Z0-9]"), "")
        // Integer.toString with radix 16 prints lowercase hex without padding, so the masked value
        // 0..65535 becomes 1 to 4 digits. For example, a hash of 0x7F3A0A3F masks to 0x0A3F and
        // prints "a3f".
        val suffix = Integer.toString((Build.ID + Build.DEVICE).hashCode() and 0xffff, 16)
        "BeldaLor-${model.take(16)}-$suffix"
    }

    /** Applies and persists the app theme. */
    fun setThemeMode(mode: ThemeMode) {
        // Stored first, then pushed to themeMode so collectors switch right away.
        settingsRepository.setThemeMode(mode.storageKey())
        _themeMode.value = mode
    }

    companion object {

        /**
         * Bind wait for deliveries over Tor when the contact's chat is open or the user started
         * the send.
         */
        private const val INTERACTIVE_TOR_DELIVERY_BIND_MS = 60_000L

        /**
         * Same wait for direct LAN delivery. It is also waitForPeerBind's default timeout.
         */
        private const val INTERACTIVE_LAN_DELIVERY_BIND_MS = 45_000L

        /**
         * Longer Tor bind wait, used only for user-initiated delivery while a debug automation
         * hold is active.
         */
        private const val AUTOMATION_TOR_DELIVERY_BIND_MS = 120_000L
    }

    override fun onCreate() {
        super.onCreate()

        // Room runs these migrations in sequence from the stored schema version up to the one the
        // last migration targets. A stored version with no path through this chain makes Room fail
        // to open the database.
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

        // Settings and battery state are created first because the Tor manager, the restored theme
        // and many lambdas below read them.
        settingsRepository = SettingsRepository(this)
        batteryInfo = BatteryInfo(this)
        _themeMode.value = ThemeMode.fromKey(settingsRepository.getThemeMode())
        // The trailing lambda reads the TCP port on each call rather than capturing it once, so a
        // changed port setting reaches the Tor manager.
        embeddedTorManager = EmbeddedTorManager(this, settingsRepository, appScope) {
            settingsRepository.getTcpPort()
        }
        // The tier-change callback only logs. Code that needs charging state asks
        // batteryInfo.isCharging directly.
        batteryInfo.start {
            MeshLog.i("BeldaLorApp: battery tier changed")
        }
        identityManager = IdentityManager(this)
        avatarStorage = AvatarStorage(this)
        // Needs avatarStorage, created on the line before.
        contactRepository =
            ContactRepository(database.contactDao(), avatarStorage)
        // Seeds each existing contact with the legacy global
        // disappearing-messages timer.
        appScope.launch {
            val legacy = settingsRepository.consumeLegacyAutoDeleteSeconds()
            contactRepository.applyLegacyAutoDeleteToAllContacts(legacy)
        }
        messageRepository = MessageRepository(
            this,
            database.messageDao(),
            database.messageAttachmentDao()
        )
        // The lambda maps a member fingerprint to a stored contact id, or to null when no contact
        // has that fingerprint.
        groupRepository = GroupRepository(database.groupDao()) { fp ->
            contactRepository.findByFingerprint(fp)?.id
        }
        groupMessageRepository = GroupMessageRepository(
            database.groupMessageDao(),
            database.groupMessageRecipientDao(),
            database.groupRelayCacheDao()
        )
        attachmentStorage = AttachmentStorage(this)
        // The tracker and chunkAckWaiter must exist before startNetwork, which hands both to the
        // new transport.
        transferProgressTracker = TransferProgressTracker()
        typingManager = TypingManager(appScope)
        typingManager.start()
        chunkAckWaiter = ChunkAckWaiter()
        // Runs before the dispatchers and processors are built, so transport and transports
        // already hold a value when those components start.
        startNetwork()
        deliveryAckProcessor = DeliveryAckProcessor(this, appScope)
        messageDispatcher = MessageDispatcher(this, appScope)
        // handleIncoming hands group packets to groupDispatcher, so it is assigned before start.
        groupDispatcher = GroupDispatcher(this, appScope)
        messageDispatcher.start()
        groupInviteManager = GroupInviteManager(this, appScope)
        groupInviteManager.start()
        groupOutboxProcessor = GroupOutboxProcessor(this, appScope)
        groupOutboxProcessor.start()
        deliveryAckProcessor.start()
        // Receives the dispatcher directly instead of looking it up through this object.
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
        // Every input is a lambda, so name, IP, port, contact list and ping interval are read
        // again on each use. The interval is 10 s in the foreground or during an automation hold,
        // and 45 s otherwise.
        presenceManager = PresenceManager(
            deviceName = { broadcastName() },
            localIp = { localIp() },
            tcpPort = { settingsRepository.getTcpPort() },
            contactsProvider = { contactRepository.listAll() },
            // Stores a beacon-learned LAN endpoint for the contact.
            onLanLearned = { contactId, lanIp, lanPort ->
                contactRepository.updateLanEndpointIfNeeded(
                    contactId, lanIp, lanPort, currentWifiNetworkId()
                )
            },
            torOnlyContactForPeer = { peerName ->
                contactRepository.findTorOnlyContactForLanPeer(peerName)
            },
            pingIntervalMs = { presencePingIntervalMs() },
        )
        // Built after presenceManager because its presence lambdas read that property. It gets
        // live views of Tor, Wi-Fi, session, battery, lock and outbox state. An unset
        // activeChatContactId is passed as -1, and an unusable local IP as an empty string.
        contactReachabilityManager = ContactReachabilityManager(
            appContext = this,
            contactsProvider = { contactRepository.listAll() },
            torEnabled = { settingsRepository.isTorProxyEnabled() },
            wifiAvailable = { isWifiConnected() },
            torProxy = { torProxyOrNull() },
            torReady = { isEmbeddedTorReady() },
            activeChatContactId = { activeChatContactId ?: -1L },
            transportConnected = { transport.isConnected.value },
            connectedContactId = { connectedContactId },
            connectedViaTor = { transport.connectedViaTor },
            lanPresenceOnline = { contactId -> presenceManager.isContactOnline(contactId) },
            lanPresenceLastSeen = { contactId -> presenceManager.presence.value[contactId]?.lastSeenMs },
            wifiNetworkId = { currentWifiNetworkId() },
            localLanIp = { localLanIpOrNull() ?: "" },
            bindTcpSocket = { socket -> NetworkInfo.bindSocketToWifi(this, socket) },
            onStaleLanSession = { contactId -> handleStaleLanSession(contactId) },
            isAppForeground = { isAppInForeground() },
            isCharging = { batteryInfo.isCharging() },
            isAutomationHold = { isAutomationHoldActive() },
            isTransferLocked = { isTransferLocked() },
            isCallActive = { isCallActive() },
            hasPendingOutbox = { id -> messageRepository.hasPendingOutbox(id) },
        )
        messageNotifier = MessageNotifier(this)
        callNotifier = CallNotifier(this)
        // Channels are created before tryStartForegroundServices, so the keepalive service finds
        // its notification channel when it starts.
        createNotificationChannels()
        // Registered only after every component exists, because the callback calls into
        // reachability, presence and Tor.
        registerNetworkMonitoring()
        tryStartForegroundServices()

        // Baseline for the change detection in onNetworkChanged.
        lastWifiNetworkId = currentWifiNetworkId()

        MeshLog.i("BeldaLorApp v2.14.11 started; identity ${identityManager.fingerprint}")
    }

    fun isWifiConnected(): Boolean {
        return NetworkInfo.isWifiConnected(this)
    }

    /**
     * Fingerprint of the joined Wi-Fi network. Repositories and endpoint resolution use it to
     * decide whether stored LAN endpoints belong to the current network.
     */
    fun currentWifiNetworkId(): String? {
        return NetworkInfo.wifiNetworkFingerprint(this)
    }

    fun isAppInForeground(): Boolean = foregroundActivityCount > 0

    /**
     * Starts LAN discovery, and never stops it, when on Wi-Fi and at least one contact is
     * Tor-only, so such contacts can be found directly. If discovery already runs, nothing
     * changes.
     */
    private fun maybeAutoDiscoverForTorContacts() {
        if (!isWifiConnected()) return
        appScope.launch {
            val needsLan = contactRepository.listAll().any { ContactEndpoint.isTorOnlyContact(it) }
            if (needsLan && !isPeerDiscoveryRunning) {
                startPeerDiscovery()
                MeshLog.i("Auto LAN discovery for Tor-only contacts")
            }
        }
    }

    /**
     * Shared by startup and every foreground entry. It syncs the keepalive service, starts
     * reachability only when Tor is enabled, then lets updateTorTransport start or stop Tor.
     */
    private fun tryStartForegroundServices() {
        syncMeshKeepaliveService()
        if (settingsRepository.isTorProxyEnabled()) {
            ensureReachabilityRunning()
        }
        updateTorTransport()
    }

    private fun registerNetworkMonitoring() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    private fun onNetworkChanged() {
        val wifi = isWifiConnected()
        val networkId = currentWifiNetworkId()
        val wifiNetworkChanged = networkId != lastWifiNetworkId

        // Only a changed Wi-Fi fingerprint or lost Wi-Fi triggers endpoint invalidation, a
        // reachability update and a possible reroute. Capability updates on the same Wi-Fi skip
        // this block.
        if (wifiNetworkChanged || !wifi) {
            appScope.launch {
                // Receives the new network id, or null without Wi-Fi, so stored LAN endpoints can
                // be checked against the network now in use.
                contactRepository.invalidateStaleLanEndpoints(networkId)
                // Skips the reachability update if the property has not been assigned yet.
                if (::contactReachabilityManager.isInitialized) {
                    contactReachabilityManager.onNetworkChanged(wifi)
                }
                if (wifiNetworkChanged || !wifi) {
                    handleTransportReroute(wifi)
                }
            }
            // Updated at once while the launched work still runs, so a quick second event compares
            // against the new id and does not repeat the block.
            lastWifiNetworkId = networkId
        }
        // These decisions rerun on every event, whether or not the Wi-Fi changed.
        syncMeshKeepaliveService()
        updatePresenceState()
        updateTorTransport()
        maybeAutoDiscoverForTorContacts()
    }

    /**
     * False until the tracker is assigned; after that, true while the tracker reports any active
     * transfer.
     */
    fun isTransferLocked(): Boolean =
        ::transferProgressTracker.isInitialized && transferProgressTracker.hasActiveTransfer()

    fun activeOutgoingTransferContactId(): Long? =
        if (::transferProgressTracker.isInitialized) transferProgressTracker.activeOutgoingTransferContactId() else null

    private suspend fun handleStaleLanSession(contactId: Long) {
        // Acts only when the stale contact is the connected one, the session is live, it runs over
        // LAN rather than Tor, and no transfer is in progress. Otherwise the session is left as it
        // is.
        if (connectedContactId != contactId) return
        if (!transport.isConnected.value || transport.connectedViaTor) return
        if (isTransferLocked()) {
            MeshLog.i("Reachability: martwa sesja LAN — pomijam (aktywny transfer)")
            return
        }
        MeshLog.i("Reachability: martwa sesja LAN — rozłączam kontakt $contactId")
        transport.disconnect()
        connectedContactId = null
        // After the disconnect, reachability is told about the current Wi-Fi state so it
        // re-evaluates its contacts.
        contactReachabilityManager.onNetworkChanged(isWifiConnected())
    }

    private suspend fun handleTransportReroute(wifi: Boolean) {
        // Rerouting never happens during a call. Otherwise it targets the open chat, else the
        // connected contact, and only when a session is live.
        if (isCallActive()) {
            MeshLog.i("Sieć zmieniona — pomijam przełączenie transportu (aktywne połączenie)")
            return
        }
        val activeContactId = activeChatContactId ?: connectedContactId ?: return
        val contact = contactRepository.getById(activeContactId) ?: return
        if (!transport.isConnected.value) return

        // Move to Tor when Wi-Fi drops, or back to Wi-Fi when a direct LAN route is available again.
        val currentlyViaTor = transport.connectedViaTor
        // Example: Wi-Fi drops while the session runs over LAN, so wifi=false and
        // currentlyViaTor=false, and the session moves to Tor.
        val needTorSwitch = !wifi && !currentlyViaTor
        // Example: Wi-Fi returns while the session runs via Tor. resolveAll is called with Wi-Fi
        // treated as available, and if it returns any non-Tor endpoint, the session is moved back.
        val wifiRouteAvailable = wifi && currentlyViaTor && ContactEndpoint.resolveAll(
            contact,
            settingsRepository.isTorProxyEnabled(),
            true,
            currentWifiNetworkId(),
            localLanIpOrNull()
        ).any { !it.viaTor }
        val needWifiSwitch = wifiRouteAvailable

        if (!needTorSwitch && !needWifiSwitch) return
        // The transfer lock is checked after the decision, so the skip is logged only when a
        // switch was actually needed.
        if (isTransferLocked()) {
            MeshLog.i("Sieć zmieniona — pomijam przełączenie transportu (aktywny transfer pliku)")
            return
        }

        MeshLog.i(
            "Sieć zmieniona — przełączanie transportu dla ${contact.name} " +
                "(wifi=$wifi, tor→wifi=$needWifiSwitch, wifi→tor=$needTorSwitch)"
        )
        // Disconnects first. connectToContact then picks a route from the current network state
        // instead of keeping the old session.
        transport.disconnect()
        connectToContact(contact)
    }

    /**
     * The keepalive service is wanted whenever Tor or background presence is enabled.
     */
    private fun meshKeepaliveActive(): Boolean =
        settingsRepository.isTorProxyEnabled() || settingsRepository.isBackgroundPresenceEnabled()

    /**
     * Stops the service when it is not wanted. When it is wanted but the device is offline, the
     * service is left as it is. The platform can refuse to start a foreground service, so a start
     * failure is only logged.
     */
    private fun syncMeshKeepaliveService() {
        if (!meshKeepaliveActive()) {
            BeldaLorForegroundService.stop(this)
            return
        }
        if (NetworkInfo.isNetworkOnline(this)) {
            runCatching {
                startBackgroundPresenceService()
            }.onFailure { MeshLog.i("Mesh FGS deferred: ${it.message}") }
        }
    }

    fun updateTorTransport() {
        if (!::embeddedTorManager.isInitialized) return
        // The decision and any Tor start or stop run on the IO dispatcher, not on the caller's
        // thread.
        appScope.launch(Dispatchers.IO) {
            updateTorTransportOnIo()
        }
    }

    private fun updateTorTransportOnIo() {
        if (!::embeddedTorManager.isInitialized) return
        // Decision order: if the Tor setting is off, Tor stops. During a call, Tor may be started
        // but is never stopped. Otherwise shouldRunTor decides, and the suspend reason is logged.
        if (!settingsRepository.isTorProxyEnabled()) {
            embeddedTorManager.stop()
            return
        }
        if (isCallActive()) {
            if (shouldRunTor()) {
                embeddedTorManager.startIfNeeded()
            }
            MeshLog.i("Tor: bez zmian podczas aktywnego po\u0142\u0105czenia")
            return
        }
        if (shouldRunTor()) {
            embeddedTorManager.startIfNeeded()
        } else {
            val reason = torSuspendReason()
            MeshLog.i("Tor suspended ($reason)")
            embeddedTorManager.stop()
        }
    }

    /**
     * Start/stop Tor based on foreground, charging, Wi-Fi/mobile settings, and active chat.
     */
    private fun shouldRunTor(): Boolean {
        if (!settingsRepository.isTorProxyEnabled()) return false
        if (!NetworkInfo.isNetworkOnline(this)) return false
        // An open chat, a call, an automation hold, the foreground, a live session or the
        // keepalive setting each force Tor on, ahead of the charging and mobile-data rules below.
        if (activeChatContactId != null) return true
        if (isCallActive()) return true
        if (isAutomationHoldActive() || isAppInForeground()) return true
        if (::transport.isInitialized && transport.isConnected.value) return true
        if (meshKeepaliveActive()) return true
        if (settingsRepository.isTorOnlyWhenCharging() && !batteryInfo.isCharging()) return false
        return settingsRepository.isTorOnMobileData() || isWifiConnected()
    }

    /**
     * Only asks the manager to start and does not wait; awaitTorSocksReady does the waiting.
     */
    fun ensureTorForSession() {
        if (!settingsRepository.isTorProxyEnabled()) return
        embeddedTorManager.startIfNeeded()
    }

    /**
     * Prepares for calls arriving while the app is in the background: Tor, reachability, and the
     * TCP listener restarted if it stopped. Nothing is done when Tor is disabled.
     */
    fun ensureInboundCallReady() {
        if (!settingsRepository.isTorProxyEnabled()) return
        ensureTorForSession()
        ensureReachabilityRunning()
        if (::transport.isInitialized && !transport.isServerRunning()) {
            transport.startServer()
            MeshLog.i("Call: wznowiono nas\u0142uch TCP (t\u0142o)")
        }
    }

    suspend fun ensureConnectedForCall(contactId: Long): Boolean {
        val contact = contactRepository.getById(contactId) ?: return false
        ensureInboundCallReady()
        val boundContactId = transport.boundContactId
        // A session already bound to this contact with an open socket is enough, and no new
        // attempt is made.
        if (boundContactId != null && boundContactId == contactId && transport.activePeerSocketOpen()) {
            return true
        }
        val useTor = settingsRepository.isTorProxyEnabled() && ContactEndpoint.canUseTor(contact)
        if (useTor) {
            // Waits up to 45 s for SOCKS and ignores the result; the connect attempt runs either
            // way and picks whatever routes are available.
            awaitTorSocksReady(45_000)
        }
        attemptOutboundConnect(contact)
        // Binding over Tor takes longer than a direct connection.
        val timeoutMs = if (useTor) 120_000L else 45_000L
        return waitForPeerBind(contactId, timeoutMs)
    }

    fun startChatSessionKeeper(contactId: Long) {
        // Cancels any previous keeper. The new loop ends by itself once the open chat is no longer
        // this contact.
        chatSessionKeeperJob?.cancel()
        chatSessionKeeperJob = appScope.launch {
            while (isActive) {
                if (activeChatContactId != contactId) return@launch
                ensureTorForSession()
                val boundContactId = transport.boundContactId
                // Without a live session bound to this contact, it tries to connect and checks
                // again after 12 s. With a healthy session, it checks every 15 s. Example: a
                // session dropping at t=0 is retried at the next check, at most 15 s later.
                if (boundContactId == null || boundContactId != contactId || !transport.activePeerSocketOpen()) {
                    withContext(Dispatchers.IO) {
                        val contact = contactRepository.getById(contactId)
                        if (contact != null) {
                            attemptOutboundConnect(contact)
                        }
                    }
                    delay(12_000)
                    continue
                }
                delay(15_000)
            }
        }
    }

    fun stopChatSessionKeeper() {
        chatSessionKeeperJob?.cancel()
        chatSessionKeeperJob = null
    }

    /**
     * Returns the first matching condition in this order and falls back to a generic reason.
     * updateTorTransportOnIo uses it for its suspend log line.
     */
    fun torSuspendReason(): String = when {
        !NetworkInfo.isNetworkOnline(this) ->
            getString(R.string.tor_suspend_no_network)
        settingsRepository.isTorOnlyWhenCharging() && !batteryInfo.isCharging() ->
            getString(R.string.tor_suspend_charging_only)
        !settingsRepository.isTorOnMobileData() && !isWifiConnected() ->
            getString(R.string.tor_suspend_mobile_disabled)
        else ->
            getString(R.string.tor_suspend_conditions)
    }

    /**
     * Example: in the background with no hold, presence pings every 45 s; in the foreground or
     * during a hold, every 10 s.
     */
    private fun presencePingIntervalMs(): Long =
        if (!isAppInForeground() && !isAutomationHoldActive()) 45_000L else 10_000L

    fun onAppForeground() {
        // Counted before the services run, so shouldRunTor and presence already see the app as
        // foreground.
        foregroundActivityCount++
        tryStartForegroundServices()
        ensurePresenceRunning()
        ensureReachabilityRunning()
        maybeAutoDiscoverForTorContacts()
        retryTorWhenForeground()
    }

    /**
     * Always false in release builds, so the hold cannot affect Tor, presence or delivery timeouts
     * there.
     */
    fun isAutomationHoldActive(): Boolean =
        BuildConfig.DEBUG && System.currentTimeMillis() < automationHoldUntilMs

    fun wakeForAutomation() {
        if (!BuildConfig.DEBUG) return
        // Hold the app in its foreground state for 45 minutes.
        automationHoldUntilMs = System.currentTimeMillis() + 2_700_000L
        // Raises the count only from zero, so an activity already in the foreground is not counted
        // twice. The hold does not lower the count when it expires.
        if (foregroundActivityCount <= 0) {
            foregroundActivityCount = 1
        }
        tryStartForegroundServices()
        ensurePresenceRunning()
        ensureReachabilityRunning()
        retryTorWhenForeground()
    }

    private fun retryTorWhenForeground() {
        // Launches nothing when Tor is disabled or SOCKS is already up. Otherwise it tries up to
        // 45 times, 2 s apart (about 90 s plus start time), and stops as soon as SOCKS is ready.
        if (!settingsRepository.isTorProxyEnabled() || embeddedTorManager.isSocksReady()) return
        appScope.launch {
            repeat(45) {
                if (embeddedTorManager.isSocksReady()) return@launch
                embeddedTorManager.startIfNeeded()
                delay(2_000)
            }
        }
    }

    fun onAppBackground() {
        // Ignored during an automation hold, so the forced foreground count survives the activity
        // going away.
        if (isAutomationHoldActive()) return
        foregroundActivityCount = (foregroundActivityCount - 1).coerceAtLeast(0)
        updatePresenceState()
        // With Tor enabled, going to the background keeps the keepalive service and the inbound
        // call path ready.
        if (settingsRepository.isTorProxyEnabled()) {
            syncMeshKeepaliveService()
            ensureInboundCallReady()
        }
    }

    fun setBackgroundPresenceEnabled(enabled: Boolean) {
        settingsRepository.setBackgroundPresenceEnabled(enabled)
        syncMeshKeepaliveService()
        updatePresenceState()
    }

    fun ensurePresenceRunning() {
        // Idempotent: repeated calls start the manager only once until updatePresenceState or
        // restartNetwork stops it.
        if (!presenceRunning) {
            presenceManager.start()
            presenceRunning = true
            MeshLog.i("Presence monitoring started")
        }
    }

    fun onForegroundServiceStopped() {
        // Restarts the service only if it is still wanted and the device is online. After the 1.5
        // s pause the setting is checked again, so turning the setting off in the meantime
        // prevents the restart.
        if (meshKeepaliveActive() && NetworkInfo.isNetworkOnline(this)) {
            // Restart the keepalive service after a short pause if it is still wanted.
            appScope.launch {
                delay(1500)
                if (meshKeepaliveActive()) {
                    runCatching { BeldaLorForegroundService.start(this@BeldaLorApp) }
                        .onFailure { MeshLog.i("Mesh FGS restart deferred: ${it.message}") }
                }
            }
        }
        updatePresenceState()
    }

    private fun updatePresenceState() {
        // Presence runs while the keepalive is wanted, the app is in the foreground or a hold is
        // active. Reachability runs in the same cases and also whenever Tor is enabled.
        val shouldRun = meshKeepaliveActive() || foregroundActivityCount > 0 || isAutomationHoldActive()
        if (shouldRun) {
            ensurePresenceRunning()
        } else if (presenceRunning) {
            presenceManager.stop()
            presenceRunning = false
            MeshLog.i("Presence monitoring stopped")
        }
        val shouldRunReachability = shouldRun || settingsRepository.isTorProxyEnabled()
        if (shouldRunReachability) {
            ensureReachabilityRunning()
        } else if (reachabilityRunning) {
            contactReachabilityManager.stop()
            reachabilityRunning = false
            MeshLog.i("Reachability monitoring stopped")
        }
    }

    fun ensureReachabilityRunning() {
        // Does nothing before onCreate has assigned the manager, because the network callback and
        // foreground hooks can call it.
        if (!::contactReachabilityManager.isInitialized) return
        if (!reachabilityRunning) {
            contactReachabilityManager.start()
            reachabilityRunning = true
            MeshLog.i("Reachability monitoring started")
        }
    }

    private fun startBackgroundPresenceService() {
        // Presence is started together with the service so beacons run while the service keeps the
        // process alive.
        BeldaLorForegroundService.start(this)
        ensurePresenceRunning()
    }

    private fun createNotificationChannels() {
        // Creates four channels. Creating a channel that already exists updates its name and
        // description, so calling this on every launch keeps the localized names current.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_presence",
                getString(R.string.presence_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_tor",
                getString(R.string.tor_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_messages",
                getString(R.string.messages_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // Incoming calls use high importance and ask to bypass Do Not Disturb, unlike the
        // low-importance status channels.
        manager.createNotificationChannel(
            NotificationChannel(
                "beldalor_calls",
                getString(R.string.calls_notification_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.incoming_call_notification_subtitle)
                setBypassDnd(true)
            },
        )
    }

    fun setCryptoContact(contact: ContactEntity?) {
        // Storing the contact and rebuilding the session right away keeps the transport's crypto
        // in step with the chosen contact.
        cryptoContact = contact
        ensureSessionCrypto()
    }

    fun ensureSessionCrypto(contact: ContactEntity? = cryptoContact) {
        // Before startNetwork there is no transport, so nothing happens. After that, each call
        // replaces the session object; without a contact or public key, the transport gets null.
        if (!::transport.isInitialized) return
        transport.sessionCrypto =
            if (contact?.publicKey != null) {
                SessionCrypto(identityManager, contact.publicKey)
            } else {
                null
            }
        val sessionCrypto = transport.sessionCrypto
        // Logs once per contact whose session becomes enabled, and resets the marker when the
        // session is disabled so a later re-enable logs again.
        if (sessionCrypto?.isEnabled == true) {
            val contactId = contact?.id
            if (contactId != lastSessionReadyContactId) {
                MeshLog.i("E2E session ready for ${contact?.name}")
                lastSessionReadyContactId = contactId
            }
        } else {
            lastSessionReadyContactId = null
        }
    }

    suspend fun resolveIncomingPeerContact(socket: Socket? = null): ContactEntity? {
        // Looks up the contact first through the transport's socket-to-contact mapping, then by
        // the connected peer host. It returns null when neither finds a stored contact.
        transport.contactIdForSocket(socket)?.let { contactId ->
            contactRepository.getById(contactId)?.let { return it }
        }
        val host = transport.connectedPeerHost ?: return null
        return contactRepository.findByPeerHost(host)
    }

    suspend fun ensureCryptoForConnectedPeer() {
        // With a crypto contact already chosen, the session is only rebuilt for it. Otherwise the
        // connected peer is resolved and becomes both the crypto contact and connectedContactId.
        // The transport's onConnectionReady hook calls this.
        if (cryptoContact != null) {
            ensureSessionCrypto()
            return
        }
        val contact = resolveIncomingPeerContact() ?: return
        setCryptoContact(contact)
        connectedContactId = contact.id
        ensureSessionCrypto()
        MeshLog.i("E2E session auto-bound to ${contact.name} (${transport.connectedPeerHost ?: contact.name})")
    }

    private fun localLanIpOrNull(): String? =
        localIp().takeIf { NetworkInfo.isUsableLanIp(it) }

    private suspend fun activeSocketMatchesContact(contact: ContactEntity): Boolean {
        val activeHost = transport.connectedPeerHost ?: return false
        val resolved = OnionAddress.hostAndPort(contact.onionAddress, contact.port)
        if (resolved != null &&
            peerHostsMatch(
                activeHost,
                activeHost,
                resolved.first,
            )
        ) {
            return true
        }
        // Falls back to finding which stored contact owns the connected host and comparing its id
        // with this contact's.
        val match = contactRepository.findByPeerHost(activeHost)
        return match?.id == contact.id
    }

    fun hasLanCallReachable(contact: ContactEntity): Boolean =
        CallMediaPathResolver.hasLanReachable(
            contact = contact,
            wifiAvailable = isWifiConnected(),
            currentNetworkId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull(),
        )

    fun resolveCallMediaPath(contact: ContactEntity, withVideo: Boolean = false): CallMediaPath =
        CallMediaPathResolver.resolve(
            contact = contact,
            torEnabled = settingsRepository.isTorProxyEnabled(),
            wifiAvailable = isWifiConnected(),
            currentNetworkId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull(),
            sessionConnectedViaTor = transport.connectedViaTor,
            privacyMode = settingsRepository.getCallPrivacyMode(),
            withVideo = withVideo,
        )

    fun isCallActive(): Boolean =
        ::voiceCallManager.isInitialized &&
            voiceCallManager.state.value.phase != CallPhase.IDLE &&
            voiceCallManager.state.value.phase != CallPhase.ENDED

    fun activeCallContactId(): Long? =
        if (isCallActive()) voiceCallManager.state.value.contactId else null

    /** Połączenia z tego samego urządzenia (peer) nie blokują outbound. */
    suspend fun contactsSharePeer(idA: Long, idB: Long): Boolean {
        // Example: two contact rows holding the same public key produce the same fingerprint and
        // match. Without keys, equal normalized onion addresses match. If either contact is
        // missing, or both lack keys and onions, the result is false.
        if (idA == idB) return true
        val a = contactRepository.getById(idA) ?: return false
        val b = contactRepository.getById(idB) ?: return false
        val fpA = a.publicKey?.let { PublicKeyCodec.fingerprint(it) }
        val fpB = b.publicKey?.let { PublicKeyCodec.fingerprint(it) }
        if (!fpA.isNullOrBlank() && fpA == fpB) return true
        val onionA = OnionAddress.normalize(a.onionAddress)
        val onionB = OnionAddress.normalize(b.onionAddress)
        return onionA != null && onionA == onionB
    }

    fun resolveEndpoint(contact: ContactEntity): com.beldalor.network.ResolvedEndpoint =
        ContactEndpoint.resolve(
            contact = contact,
            torEnabled = settingsRepository.isTorProxyEnabled(),
            wifiAvailable = isWifiConnected(),
            currentNetworkId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull()
        )

    fun torProxyOrNull(): SocksProxy? {
        // Null when Tor is disabled or the manager has no SOCKS address yet. Outbound Tor connects
        // then get no proxy.
        if (!settingsRepository.isTorProxyEnabled()) return null
        val (host, port) = embeddedTorManager.socksProxyOrNull() ?: return null
        return SocksProxy(host, port)
    }

    fun isEmbeddedTorReady(): Boolean = embeddedTorManager.isSocksReady()

    /** Uruchamia Tor (jeśli potrzebny) i czeka na SOCKS. */
    suspend fun awaitTorSocksReady(timeoutMs: Long = 30_000): Boolean {
        // Returns true at once when Tor is disabled, so callers continue to LAN routes without
        // waiting.
        if (!settingsRepository.isTorProxyEnabled()) return true
        ensureTorForSession()
        return embeddedTorManager.awaitSocksReady(timeoutMs)
    }

    private suspend fun attemptOutboundConnect(contact: ContactEntity) {
        withContext(Dispatchers.IO) {
            // Runs on IO under the mutex, so a check and the following connectToContact cannot
            // interleave with another attempt.
            sessionEstablishMutex.withLock {
                if (isTransferLocked()) {
                    // Only an outgoing transfer to a different contact blocks the attempt.
                    // Example: while contact 3 receives a file from us, an attempt for contact 5
                    // is skipped, but one for contact 3 proceeds.
                    val blockedByTransfer =
                        transferProgressTracker.progress.value.values.any {
                            it.direction == TransferDirection.OUTGOING &&
                                it.contactId != contact.id
                        }
                    if (blockedByTransfer) {
                        MeshLog.i("Transfer aktywny — pomijam outbound do ${contact.name}")
                        return@withContext
                    }
                }
                // A session already bound to this contact with an open socket makes the attempt a
                // no-op.
                if (transport.boundContactId == contact.id && transport.activePeerSocketOpen()) {
                    return@withContext
                }
                val callPeer = activeCallContactId()
                // During a call with an open session, only the call contact, or a contact sharing
                // its device, gets through to connectToContact.
                if (callPeer != null &&
                    transport.activePeerSocketOpen() &&
                    contact.id != callPeer
                ) {
                    val samePeer = contactsSharePeer(contact.id, callPeer)
                    if (!samePeer) {
                        MeshLog.i("Połączenie głosowe — pomijam outbound do ${contact.name}")
                        return@withContext
                    }
                }
                // The ConnectionResult is dropped here. Callers learn the outcome by polling the
                // transport binding, as waitForPeerBind does.
                connectToContact(contact)
            }
        }
    }

    /*
     * Outbound connection path: picks usable routes to a contact, reuses or switches
     * the active peer session, and tries each endpoint in turn until one connects.
     */
    suspend fun connectToContact(contact: ContactEntity): ConnectionResult {
        // Fails fast when Tor mode is on and the contact has neither an onion route nor a usable
        // LAN endpoint.
        if (settingsRepository.isTorProxyEnabled() &&
            !ContactEndpoint.canUseTor(contact) &&
            !ContactEndpoint.hasUsableLan(contact)
        ) {
            return ConnectionResult(
                success = false,
                error = getString(R.string.error_tor_no_onion, contact.name)
            )
        }

        // Reloads the contact, so endpoints use the latest stored LAN and onion data. If the row
        // is gone, it falls back to the copy passed in.
        val fresh = contactRepository.getById(contact.id) ?: contact
        val endpoints = ContactEndpoint.resolveAll(
            contact = fresh,
            torEnabled = settingsRepository.isTorProxyEnabled(),
            wifiAvailable = isWifiConnected(),
            currentNetworkId = currentWifiNetworkId(),
            localLanIp = localLanIpOrNull()
        )
        if (endpoints.isEmpty()) {
            return ConnectionResult(
                success = false,
                error = getString(R.string.error_no_path, fresh.name)
            )
        }

        MeshLog.i("Session: outbound ${fresh.name} paths=${endpoints.joinToString { it.modeLabel }}")

        // Set before any route is tried, and both values stay set if every endpoint then fails.
        connectedContactId = fresh.id
        setCryptoContact(fresh)

        // An open session is reused if it is bound to this contact. An unbound session is adopted
        // if it belongs to this contact. A session bound to another contact is reused for the same
        // device, kept during a call or transfer, or otherwise closed.
        if (transport.isConnected.value && transport.activePeerSocketOpen()) {
            val bound = transport.boundContactId
            when {
                bound == fresh.id -> {
                    return ConnectionResult(
                        success = true,
                        viaTor = transport.connectedViaTor
                    )
                }
                bound == null -> {
                    // An inbound session not yet bound to any contact is adopted when its host
                    // belongs to this contact. Otherwise it stays open and the endpoint loop below
                    // runs.
                    if (activeSocketMatchesContact(fresh)) {
                        transport.bindContact(fresh.id)
                        MeshLog.i("Reusing inbound session for ${fresh.name}")
                        return ConnectionResult(
                            success = true,
                            viaTor = transport.connectedViaTor
                        )
                    }
                    if (transport.connectedViaTor) {
                        MeshLog.i("Inbound Tor unbound — trying outbound to ${fresh.name}")
                    }
                }
                bound != fresh.id -> {
                    if (contactsSharePeer(bound, fresh.id)) {
                        transport.bindContact(fresh.id)
                        MeshLog.i("Ten sam peer — ponowne użycie sesji (${fresh.name})")
                        return ConnectionResult(
                            success = true,
                            viaTor = transport.connectedViaTor
                        )
                    }
                    // When the bound contact, or a contact on the same device, is in a voice call,
                    // the session stays bound to it and the request is still reported as
                    // successful.
                    val voiceContactId = activeCallContactId()
                    if (voiceContactId != null &&
                        (voiceContactId == bound || contactsSharePeer(voiceContactId, bound))
                    ) {
                        MeshLog.i("Połączenie głosowe — nie przełączam sesji (żądanie: ${fresh.name})")
                        return ConnectionResult(
                            success = true,
                            viaTor = transport.connectedViaTor
                        )
                    }
                    // Refuses to switch away from another contact while a transfer or call runs,
                    // and returns the transfer-in-progress error.
                    if (isTransferLocked() || isCallActive()) {
                        MeshLog.i(
                            "Transfer/połączenie w toku — nie przełączam z $bound na ${fresh.name}"
                        )
                        return ConnectionResult(
                            success = bound == fresh.id,
                            error = if (bound != fresh.id) {
                                getString(R.string.error_transfer_in_progress)
                            } else {
                                null
                            },
                            viaTor = transport.connectedViaTor
                        )
                    }
                    // With no reason to keep it, the old peer's session is closed and a new one is
                    // opened below.
                    MeshLog.i("Switching peer: $bound -> ${fresh.id}")
                    transport.disconnect()
                }
            }
        }

        // Also covers an unbound open socket held by a running transfer or call. The route is left
        // alone, and the result is a success only if the socket is already bound to this contact.
        if ((isTransferLocked() || isCallActive()) && transport.activePeerSocketOpen()) {
            MeshLog.i("Transfer/połączenie w toku — ponawiam bez zmiany trasy")
            return ConnectionResult(
                success = transport.boundContactId == fresh.id,
                error = if (transport.boundContactId != fresh.id) {
                    getString(R.string.error_transfer_in_progress)
                } else {
                    null
                },
                viaTor = transport.connectedViaTor
            )
        }

        // Describe the last endpoint tried, so a full failure reports the last route's error and
        // transport type.
        var lastError = ""
        var lastVia = false
        for (endpoint in endpoints) {
            lastVia = endpoint.viaTor
            if (endpoint.viaTor) {
                // A Tor endpoint is skipped when SOCKS is not ready within 12 s, and the error
                // becomes "Tor not ready" before the next endpoint is tried.
                ensureTorForSession()
                if (!awaitTorSocksReady(12000L)) {
                    MeshLog.w("Session: SOCKS niedostępny — czekam na Tor")
                    lastError = getString(R.string.error_tor_not_ready)
                    continue
                }
            }
            val socks = if (endpoint.viaTor) torProxyOrNull() else null
            // Fingerprint of the stored public key, or null without one, handed to connect along
            // with the address and optional proxy.
            val expectedFp = fresh.publicKey?.let { PublicKeyCodec.fingerprint(it) }
            MeshLog.i(
                "Connecting to ${fresh.name} via ${endpoint.modeLabel} " +
                    "(${endpoint.host}:${endpoint.port})"
            )
            val ok = transport.connect(
                PeerAddress(endpoint.host, endpoint.port),
                socks,
                expectedFp
            )
            // The first endpoint that connects wins. The session is bound, a direct route is
            // marked verified for the current Wi-Fi, and an outbox flush is scheduled for this
            // contact.
            if (ok) {
                transport.bindContact(fresh.id)
                if (!endpoint.viaTor) {
                    contactRepository.markLanVerified(fresh.id, currentWifiNetworkId())
                }
                outboxProcessor.scheduleFlush(fresh.id, true)
                return ConnectionResult(success = true, viaTor = endpoint.viaTor)
            }
            // Example: with endpoints [LAN, Tor] and both failing, the Tor failure message is
            // returned with viaTor=true.
            lastError = if (endpoint.viaTor) {
                getString(R.string.error_tor_connect_failed)
            } else {
                getString(R.string.error_wifi_connect_failed, endpoint.host, endpoint.port)
            }
        }

        return ConnectionResult(success = false, error = lastError, viaTor = lastVia)
    }

    /** Opens outbound connection and waits until bind completes (best-effort). */
    suspend fun ensureConnected(contactId: Long): Boolean {
        val contact = contactRepository.getById(contactId) ?: return false
        // Already bound with an open socket counts as connected. Otherwise it waits up to 30 s for
        // SOCKS when Tor is enabled, then up to 45 s for the bind.
        if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) return true
        if (settingsRepository.isTorProxyEnabled()) {
            awaitTorSocksReady()
        }
        attemptOutboundConnect(contact)
        return waitForPeerBind(contactId)
    }

    /** Flushes queued group payloads to all accepted members. */
    suspend fun deliverGroupOutgoing(groupId: String) {
        if (settingsRepository.isTorProxyEnabled()) {
            // Waits up to 90 s for SOCKS and carries on whatever the result.
            awaitTorSocksReady(timeoutMs = 90_000L)
        }
        val members = groupRepository.getAcceptedMemberContactIds(groupId)
        // The first flush sends to members who are already connected. Each later flush follows a
        // connect attempt to one member. With Tor, each member adds a 3 s pause; four members add
        // 12 s.
        groupOutboxProcessor.flushNow()
        for (memberId in members) {
            // Connect to each member in turn and flush the outbox once connected.
            ensureConnectedForDelivery(memberId)
            groupOutboxProcessor.flushNow()
            if (settingsRepository.isTorProxyEnabled()) {
                delay(3_000L)
            }
        }
    }

    fun isContactLikelyReachable(contactId: Long): Boolean {
        // Counts as reachable when the chat is open, when a live session is bound to the contact,
        // or when the reachability map marks the contact reachable. Unknown ids give false.
        if (activeChatContactId == contactId) return true
        if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) return true
        return contactReachabilityManager.reachability.value[contactId]?.isReachable == true
    }

    suspend fun ensureConnectedForDelivery(
        contactId: Long,
        options: DeliveryConnectOptions = DeliveryConnectOptions.USER,
    ): Boolean {
        val contact = contactRepository.getById(contactId) ?: return false
        // Checks in order: an existing bound session, an outgoing transfer to another contact,
        // background reachability, and finally a zero timeout. Each can end the call before any
        // connect attempt.
        if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) {
            return true
        }

        activeOutgoingTransferContactId()?.let { transferForId ->
            if (transferForId != contactId) {
                val transferPeer = contactRepository.getById(transferForId)?.name
                MeshLog.i("Session: transfer do $transferPeer — pomijam ${contact.name}")
                return false
            }
        }

        val torDelivery = settingsRepository.isTorProxyEnabled() &&
            ContactEndpoint.canUseTor(contact)

        // Background outbox skips contacts that are not expected to be online.
        if (options.mode == DeliveryConnectMode.BACKGROUND && !isContactLikelyReachable(contactId)) {
            MeshLog.i("Session: pomijam ${contact.name} (offline, outbox w tle)")
            return false
        }

        // A zero timeout means the contact is not worth a connection attempt now, so the method
        // returns false.
        val delayBind = resolveDeliveryConnectTimeout(
            contactId = contactId,
            torDelivery = torDelivery,
            options = options,
        )
        if (delayBind <= 0L) return false

        // A background delivery waits at most 8 s for SOCKS; a user-initiated one uses the default
        // 30 s.
        when (options.mode) {
            DeliveryConnectMode.BACKGROUND -> {
                if (torDelivery) {
                    awaitTorSocksReady(timeoutMs = 8_000L)
                }
            }
            DeliveryConnectMode.USER_INITIATED -> {
                if (torDelivery) {
                    awaitTorSocksReady()
                }
            }
        }

        attemptOutboundConnect(contact)

        return waitForPeerBind(
            contactId = contactId,
            timeoutMs = delayBind,
        )
    }

    /**
     * Examples: background with the chat open over Tor gives 60 s; background for a reachable
     * contact over LAN gives 12 s; background for an unreachable contact gives 0 (skip);
     * user-initiated over Tor during a hold gives 120 s.
     */
    private fun resolveDeliveryConnectTimeout(
        contactId: Long,
        torDelivery: Boolean,
        options: DeliveryConnectOptions,
    ): Long = when (options.mode) {
        DeliveryConnectMode.BACKGROUND -> {
            if (activeChatContactId == contactId) {
                if (torDelivery) INTERACTIVE_TOR_DELIVERY_BIND_MS else INTERACTIVE_LAN_DELIVERY_BIND_MS
            } else if (isContactLikelyReachable(contactId)) {
                if (torDelivery) 20_000L else 12_000L
            } else {
                0L
            }
        }
        DeliveryConnectMode.USER_INITIATED -> when {
            torDelivery && isAutomationHoldActive() -> AUTOMATION_TOR_DELIVERY_BIND_MS
            torDelivery -> INTERACTIVE_TOR_DELIVERY_BIND_MS
            else -> INTERACTIVE_LAN_DELIVERY_BIND_MS
        }
    }

    /** Ciche łączenie; zwraca gdy kanał tego kontaktu jest gotów lub timeout. */
    suspend fun waitForPeerBind(contactId: Long, timeoutMs: Long = INTERACTIVE_LAN_DELIVERY_BIND_MS): Boolean {
        // Returns false for an unknown contact and true at once if the contact is already bound
        // with an open socket.
        val contact = contactRepository.getById(contactId) ?: return false
        if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) {
            return true
        }
        val useTorConnect = settingsRepository.isTorProxyEnabled() && ContactEndpoint.canUseTor(contact)
        // Connection attempts repeat every 12 s over Tor or every 5 s over LAN, while the binding
        // is checked every 250 ms. Example: a 45 s LAN wait with quick attempts makes about 9
        // attempts, at 0, 5, ..., 40 s.
        val retryMs = if (useTorConnect) 12_000L else 5000L
        val deadline = System.currentTimeMillis() + timeoutMs
        var nextAttempt = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            // Stops waiting as soon as an outgoing transfer to another contact starts.
            val transferFor = activeOutgoingTransferContactId()
            if (transferFor != null && transferFor != contactId) {
                val other = contactRepository.getById(transferFor)
                MeshLog.i("Session: transfer do ${other?.name} — przerywam oczekiwanie na ${contact.name}")
                return false
            }
            if (transport.boundContactId == contactId && transport.activePeerSocketOpen()) {
                MeshLog.i("Session: połączono z ${contact.name}")
                return true
            }
            if (System.currentTimeMillis() >= nextAttempt) {
                nextAttempt = System.currentTimeMillis() + retryMs
                if (useTorConnect) {
                    // Before each Tor attempt, waits up to 8 s for SOCKS; this wait counts against
                    // the deadline.
                    awaitTorSocksReady(8_000L)
                }
                attemptOutboundConnect(contact)
            }
            delay(250)
        }
        // Checks once more after the deadline, so a bind that finished during the last pause still
        // counts.
        val ok = transport.boundContactId == contactId && transport.activePeerSocketOpen()
        if (!ok) {
            MeshLog.w("Session: timeout (${timeoutMs / 1000}s) dla ${contact.name}")
        }
        return ok
    }

    fun localIp(): String = NetworkInfo.localIpAddress(this)

    /**
     * Null when no LAN endpoint is available. The debug QR payload uses it.
     */
    fun lanEndpointOrNull(): String? = NetworkInfo.lanEndpointOrNull(this, settingsRepository.getTcpPort())

    fun lanEndpointDisplay(): String =
        NetworkInfo.formatLanEndpointDisplay(this, settingsRepository.getTcpPort())

    /**
     * The name used in beacons, presence, QR payloads and group messages.
     */
    fun broadcastName(): String = settingsRepository.displayName(defaultDeviceName)

    /** Debug: wysłanie pliku testowego (tylko [BuildConfig.DEBUG]). */
    fun scheduleDebugFileSend(contactId: Long, filePath: String, onComplete: (() -> Unit)? = null) {
        // Every debug entry point below returns at once in release builds.
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            try {
                // onComplete runs in the finally block, so it fires even when sending the test
                // file throws.
                DebugTransfer.sendTestFile(this@BeldaLorApp, contactId, filePath)
            } finally {
                onComplete?.invoke()
            }
        }
    }

    fun scheduleDebugAddContact(qrUri: String) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            DebugAddContactTask(qrUri, this@BeldaLorApp).run()
        }
    }

    fun scheduleDebugDumpOwnQr() {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            // Builds the same payload a contact QR holds and logs it as a URI, so automation can
            // read this device's contact data from the log.
            val payload = ContactQrPayload(
                name = broadcastName(),
                publicKey = identityManager.publicKeyBase64,
                lanEndpoint = lanEndpointOrNull(),
                fingerprint = identityManager.fingerprint,
                onionEndpoint = settingsRepository.onionEndpointForQr(),
            )
            MeshLog.i("DEBUG_OWN_QR: ${payload.toUriString()}")
        }
    }

    fun scheduleDebugStartCall(contactId: Long, withVideo: Boolean) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            voiceCallManager.startOutgoing(contactId, withVideo)
        }
    }

    fun runDebugEndCall() {
        if (!com.beldalor.BuildConfig.DEBUG) return
        // runBlocking holds the calling thread until the forced call end finishes.
        runBlocking { voiceCallManager.forceEndCallForDebug() }
    }

    /** Debug: queue a text message to a contact, connect and flush its outbox. */
    fun scheduleDebugSendText(contactId: Long, text: String) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            val contact = contactRepository.getById(contactId)
            if (contact == null) {
                MeshLog.w("DEBUG_SEND_TEXT: contact $contactId not found")
                return@launch
            }
            // The message is queued before connecting, and the outbox is flushed even if the
            // connect fails, so the message waits in the outbox.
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
        // The automation hold comes first, so shouldRunTor sees the app as foreground while Tor
        // starts. The SOCKS wait then lasts up to 180 s.
        wakeForAutomation()
        appScope.launch {
            // Turns Tor on and keeps the stored own onion address, then starts Tor directly as
            // well as through updateTorTransport.
            settingsRepository.saveTorSettings(
                enabled = true,
                ownOnion = settingsRepository.getOwnOnionAddress()
            )
            updateTorTransport()
            embeddedTorManager.startIfNeeded()
            val ready = awaitTorSocksReady(180_000L)
            val onion = settingsRepository.getOwnOnionAddress()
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
                // Example: a group named " testgroup-2 " matches after trimming and a
                // case-insensitive prefix check. Any group whose id has test messages also
                // matches.
                val isTestGroup = trimmed.equals("TestGroup", ignoreCase = true) ||
                    trimmed.startsWith("TestGroup", ignoreCase = true) ||
                    group.id in testGroupIds
                if (!isTestGroup) continue
                groupRepository.deleteGroup(group.id)
                // Log entries show the name and the first 8 characters of the group id.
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
            // Deletes every group, not only test groups, and logs the count and names.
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
            // The group is stored with the given member contact ids and our fingerprint, then
            // invites go out for it.
            val group = groupRepository.createGroup(
                name = name,
                memberContactIds = memberContactIds,
                ownFingerprint = identityManager.fingerprint
            )
            groupInviteManager.sendInvitesForGroup(group.id)
            MeshLog.i("DEBUG_CREATE_GROUP: id=${group.id} name=${group.name} members=$memberContactIds")
        }
    }

    /** Debug: re-send invites for a group. */
    fun scheduleDebugResendGroupInvites(groupId: String) {
        if (!BuildConfig.DEBUG) return
        // Called directly on the caller's thread; no coroutine is launched here.
        groupInviteManager.sendInvitesForGroup(groupId)
    }

    /** Debug: broadcast the group's current member list. */
    fun scheduleDebugBroadcastGroupMemberSync(groupId: String) {
        if (!BuildConfig.DEBUG) return
        // Also called directly on the caller's thread; no coroutine is launched here.
        groupInviteManager.broadcastMemberSync(groupId)
    }

    fun scheduleDebugRespondGroupInvite(groupId: String, accepted: Boolean) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            groupInviteManager.respondToInvite(groupId, accepted)
        }
    }

    fun scheduleDebugSendGroupFile(groupId: String, path: String) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            // Group, readable file and valid MIME type are checked in turn, and each failure is
            // logged before returning.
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
            // Recipients are the accepted members at this moment. deliverGroupOutgoing then
            // connects to each of them and flushes.
            val recipients = groupRepository.getAcceptedMemberContactIds(groupId)
            groupMessageRepository.createOutgoingAttachment(
                groupId = groupId,
                file = source,
                fileName = source.name,
                mimeType = mime,
                messageType = MessageType.fromMime(mime),
                caption = "group-file-${source.name}",
                ownFingerprint = identityManager.fingerprint,
                ownDisplayName = broadcastName(),
                recipientContactIds = recipients
            )
            MeshLog.i(
                "DEBUG_SEND_GROUP_FILE: queued ${source.name} (${source.length()} B) " +
                    "to group ${group.name} recipients=${recipients.size}"
            )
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
                ownFingerprint = identityManager.fingerprint,
                ownDisplayName = broadcastName(),
                recipientContactIds = recipients
            )
            // After delivery, a full group sync is requested for the group.
            deliverGroupOutgoing(groupId)
            groupDispatcher.requestFullGroupSync(groupId)
            MeshLog.i("DEBUG_SEND_GROUP_TEXT: sent to group ${group.name}")
        }
    }

    /** Start TCP listener only — does not scan the network until the user asks. */
    fun startNetwork() {
        // Each call builds a new transport on the port read now. Its socket-binding lambda ties
        // sockets to Wi-Fi through NetworkInfo.
        transport = LanTransport(settingsRepository.getTcpPort()) { socket -> NetworkInfo.bindSocketToWifi(this, socket) }.also {
            it.transferProgressTracker = transferProgressTracker
            it.chunkAckWaiter = chunkAckWaiter
            it.resolveContactId = {
                it.boundContactId
            }
            // Once the transport reports a ready connection, the E2E session is bound to the
            // connected peer.
            it.onConnectionReady = {
                ensureCryptoForConnectedPeer()
            }
            // Lets the transport ask whether a call is in progress.
            it.callLocked = { isCallActive() }
            // The hooks are set on every new transport, before its server accepts a peer.
            // Supplies our fingerprint to the transport's handshakes.
            it.setLocalFingerprint {
                // This is evaluated on every handshake rather than captured once.
                identityManager.fingerprint
            }
            // Binds a verified inbound LAN peer to its stored contact;
            // unknown fingerprints are rejected.
            it.setOnLanPeerVerified { theirFp, socket ->
                val peer = contactRepository.findByFingerprint(theirFp)
                if (peer != null) {
                    contactRepository.markLanVerified(peer.id, currentWifiNetworkId())
                    setCryptoContact(peer)
                    connectedContactId = peer.id
                    it.bindContact(peer.id, socket)
                    true
                } else {
                    false
                }
            }
            it.startServer()
        }
        // Published only after the server starts, so transport collectors move to a transport that
        // is already listening.
        currentTransport.value = transport

        // A new discovery object is built but not started. Cancelling the previous collector makes
        // only this object's peers reach DiscoveredPeersCollector.
        peerDiscovery = PeerDiscovery(
            context = this,
            deviceName = { broadcastName() },
            localIp = { localIp() },
            port = { settingsRepository.getTcpPort() }
        )
        peerDiscoveryCollectorJob?.cancel()
        peerDiscoveryCollectorJob = appScope.launch { peerDiscovery.peers.collect(DiscoveredPeersCollector(this@BeldaLorApp)) }
        MeshLog.i("Network started on port ${settingsRepository.getTcpPort()} (discovery off)")
    }

    /** Start LAN scan beacons, or rescan if they are already running. */
    fun startPeerDiscovery() {
        if (!::peerDiscovery.isInitialized) return
        // A second call while discovery runs triggers a rescan instead of a second start.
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
        if (!::peerDiscovery.isInitialized) return
        // Does nothing before startNetwork or when discovery is not running.
        if (!isPeerDiscoveryRunning) return
        peerDiscovery.stop()
        isPeerDiscoveryRunning = false
        MeshLog.i("Peer discovery stopped")
    }

    fun restartNetwork() {
        // Captures the discovery and presence states first, because the stop calls below clear
        // both flags.
        val wasDiscovering = isPeerDiscoveryRunning
        val wasPresence = presenceRunning
        // Discovery stops on the old object, so startPeerDiscovery can later start the new one
        // that startNetwork builds.
        stopPeerDiscovery()
        // Teardown order: call manager, presence, then transport. The rebuild starts the new
        // transport before the call manager comes back.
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
        startNetwork()
        if (::voiceCallManager.isInitialized) {
            voiceCallManager.start()
        }
        if (wasDiscovering) {
            startPeerDiscovery()
        }
        if (wasPresence) {
            // Presence is not simply restarted; updatePresenceState decides again from the current
            // settings and foreground state.
            updatePresenceState()
        }
        // A running reachability manager is stopped and started again around the new transport.
        if (reachabilityRunning) {
            contactReachabilityManager.stop()
            contactReachabilityManager.start()
        }
    }
}
