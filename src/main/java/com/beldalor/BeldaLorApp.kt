package com.beldalor

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.beldalor.call.VoiceCallManager
import com.beldalor.crypto.IdentityManager
import com.beldalor.data.AttachmentStorage
import com.beldalor.data.AvatarStorage
import com.beldalor.data.ContactRepository
import com.beldalor.data.GroupMessageRepository
import com.beldalor.data.GroupRepository
import com.beldalor.data.MessageRepository
import com.beldalor.data.SettingsRepository
import com.beldalor.data.db.ContactEntity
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
import com.beldalor.network.PeerDiscovery
import com.beldalor.network.PresenceManager
import com.beldalor.service.CallNotifier
import com.beldalor.service.MessageNotifier
import com.beldalor.tor.EmbeddedTorManager
import com.beldalor.ui.ThemeMode
import com.beldalor.util.BatteryInfo
import com.beldalor.util.LocaleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Application entry point. Provides dependency access to UI and services.
 */
class BeldaLorApp : Application() {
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

    lateinit var transport: LanTransport
        private set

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
     * Null means no contact is connected.
     */
    var connectedContactId: Long? = null

    var activeChatContactId: Long? = null

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var foregroundActivityCount = 0

    private var connectivityManager: ConnectivityManager? = null

    private var lastWifiNetworkId: String? = null

    private val sessionEstablishMutex = Mutex()

    private var cryptoContact: ContactEntity? = null

    private var presenceRunning = false

    private var reachabilityRunning = false

    private var chatSessionKeeperJob: Job? = null

    var isPeerDiscoveryRunning = false
        private set

    private var automationHoldUntilMs: Long = 0

    /**
     * SYSTEM holds until setThemeMode assigns another mode.
     */
    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)

    /** Active UI theme. */
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private var lastSessionReadyContactId: Long? = null

    /**
     * All three callbacks call onNetworkChanged, so it can run several times for one network, for
     * example on each capability update.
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

    override fun attachBaseContext(base: Context) {
        // This runs before onCreate, so the saved language is read straight from the base context
        // instead of through settingsRepository.
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.readSavedLanguage(base)))
    }

    private val defaultDeviceName: String by lazy {
        // Only ASCII letters and digits survive, so a model made entirely of other characters
        // yields an empty part and a name like "BeldaLor--a3f".
        val model = Build.MODEL.replace(Regex("[^a-zA-Z0-9]"), "")
        // Masking with 0xffff keeps the hash non-negative and at most four hex digits without zero
        // padding. For example, a masked value of 0x0a3f gives "a3f".
        val suffix = Integer.toString((Build.ID + Build.DEVICE).hashCode() and 0xffff, 16)
        "BeldaLor-${model.take(16)}-$suffix"
    }

    /** Applies and persists the app theme. */
    fun setThemeMode(mode: ThemeMode) {
        // The value is persisted before the flow changes. If settingsRepository is not yet
        // assigned, this throws and observers keep the old theme.
        settingsRepository.setThemeMode(mode.storageKey())
        _themeMode.value = mode
    }

}
