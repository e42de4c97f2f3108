/*
 * Holds the settings screen's state as a StateFlow, seeded at construction from the settings
 * repository, identity manager and app, then kept current by a default-network callback and two
 * coroutines that collect charging changes and embedded Tor state. Nickname and port edits stay in
 * memory until save() persists them and restarts networking. Tor, theme, language and call-privacy
 * changes are written to storage as soon as they are made, and the Tor ones then ask the app to
 * re-evaluate the Tor transport. All state changes go through updateState. The network callback is
 * registered in init and unregistered in onCleared.
 */
package com.beldalor.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.call.CallPrivacyMode
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.tor.EmbeddedTorStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as BeldaLorApp
    /**
     * Assigned in init rather than inline, so the initial snapshot exists before refreshWifiState
     * or the network callback can touch it.
     */
    private val _state: MutableStateFlow<SettingsUiState>
    val state: StateFlow<SettingsUiState>
    private val connectivityManager = app.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager
    /**
     * These callbacks run on ConnectivityManager's thread; any change to the default network
     * re-reads Wi-Fi availability and the local IP.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refreshWifiState()
        }

        override fun onLost(network: Network) {
            refreshWifiState()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            refreshWifiState()
        }
    }

    /**
     * MutableStateFlow.update retries the transform if another writer changes the value first, so
     * the transform can run more than once and should only build a copy.
     */
    private fun updateState(transform: SettingsUiState.() -> SettingsUiState) {
        _state.update(transform)
    }

    init {
        _state = MutableStateFlow(
            SettingsUiState(
                nickname = app.settingsRepository.getNickname(),
                tcpPort = app.settingsRepository.getTcpPort().toString(),
                localIp = app.localIp(),
                identityFingerprint = app.identityManager.fingerprint,
                identityPublicKey = app.identityManager.publicKeyBase64,
                backgroundPresenceEnabled = app.settingsRepository.isBackgroundPresenceEnabled(),
                isWifiAvailable = app.isWifiConnected(),
                torProxyEnabled = app.settingsRepository.isTorProxyEnabled(),
                torOnMobileData = app.settingsRepository.isTorOnMobileData(),
                torOnlyWhenCharging = app.settingsRepository.isTorOnlyWhenCharging(),
                isCharging = app.batteryInfo.isCharging(),
                torSuspendedReason = torSuspendedReason(app),
                ownOnionAddress = app.settingsRepository.getOwnOnionAddress().orEmpty(),
                themeMode = ThemeMode.fromKey(app.settingsRepository.getThemeMode()),
                appLanguage = AppLanguage.fromKey(app.settingsRepository.getAppLanguage()),
                callPrivacyMode = app.settingsRepository.getCallPrivacyMode()
            )
        )
        state = _state.asStateFlow()
        refreshWifiState()
        // Registered only after _state is assigned, because registerDefaultNetworkCallback can
        // call onAvailable right away for the current network.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // Each charging emission stores the flag, recomputes the suspended reason and then
        // re-evaluates the Tor transport.
        viewModelScope.launch {
            app.batteryInfo.isCharging.collect { charging ->
                updateState { copy(
                    isCharging = charging,
                    torSuspendedReason = torSuspendedReason(app))
                }
                app.updateTorTransport()
            }
        }
        viewModelScope.launch {
            app.embeddedTorManager.state.collect { embedded ->
                if (!app.settingsRepository.isTorProxyEnabled() && embedded.status != EmbeddedTorStatus.Off) {
                    return@collect
                }
                updateState {
                    copy(
                        embeddedTorStatus = embedded.status,
                        ownOnionAddress = embedded.onionAddress ?: ownOnionAddress,
                        torStatusMessage = when (embedded.status) {
                            EmbeddedTorStatus.On -> embedded.message
                                ?: app.getString(R.string.settings_tor_status_connected)
                            EmbeddedTorStatus.Starting -> embedded.message
                                ?: app.getString(R.string.settings_tor_starting_message)
                            // Error uses the embedded message as it is, so the status message can
                            // be null.
                            EmbeddedTorStatus.Error -> embedded.message
                            EmbeddedTorStatus.Off -> app.getString(R.string.settings_tor_status_disabled)
                        },
                        torStarting = embedded.status == EmbeddedTorStatus.Starting
                    )
                }
            }
        }
    }

    /**
     * Only changes the in-memory value; saved = false marks the form as unsaved until save() runs.
     */
    fun updateNickname(v: String) = updateState { copy(nickname = v, saved = false) }
    fun updateTcpPort(v: String) = updateState { copy(tcpPort = v, saved = false) }

    /**
     * Unlike the nickname and port, the Tor toggle is written to storage at once, together with
     * the current onion address, and then the transport is re-evaluated.
     */
    fun updateTorProxyEnabled(enabled: Boolean) {
        updateState { copy(
            torProxyEnabled = enabled,
            torSuspendedReason = torSuspendedReason(app),
            saved = false
        ) }
        app.settingsRepository.saveTorSettings(
            enabled = enabled,
            ownOnion = _state.value.ownOnionAddress
        )
        app.updateTorTransport()
    }

    fun updateTorOnMobileData(enabled: Boolean) {
        // The repository is written before the state copy and the transport refresh, so both read
        // the new flag.
        app.settingsRepository.setTorOnMobileData(enabled)
        updateState { copy(
            torOnMobileData = enabled,
            torSuspendedReason = torSuspendedReason(app)
        ) }
        app.updateTorTransport()
    }

    fun updateTorOnlyWhenCharging(enabled: Boolean) {
        app.settingsRepository.setTorOnlyWhenCharging(enabled)
        updateState { copy(
            torOnlyWhenCharging = enabled,
            torSuspendedReason = torSuspendedReason(app)
        ) }
        app.updateTorTransport()
    }

    /**
     * Returns null when the proxy setting is off or the SOCKS port is ready; otherwise it returns
     * whatever the app reports, which may also be null.
     */
    private fun torSuspendedReason(app: BeldaLorApp): String? {
        if (!app.settingsRepository.isTorProxyEnabled()) {
            return null
        }
        if (app.embeddedTorManager.isSocksReady()) {
            return null
        }
        return app.torSuspendReason()
    }

    fun refreshIp() { updateState { copy(localIp = app.localIp()) } }

    /**
     * Built fresh on every call, so the LAN and onion endpoints reflect current app and repository
     * values; either can be null.
     */
    fun qrPayload(): ContactQrPayload = ContactQrPayload(
        name = app.broadcastName(),
        publicKey = app.identityManager.publicKeyBase64,
        lanEndpoint = app.lanEndpointOrNull(),
        fingerprint = app.identityManager.fingerprint,
        onionEndpoint = app.settingsRepository.onionEndpointForQr()
    )

    fun showQr() {
        // Refreshes the shown IP each time the QR dialog opens.
        refreshIp()
        updateState { copy(showQr = true) }
    }

    fun closeQr() { updateState { copy(showQr = false) } }

    fun setBackgroundPresence(enabled: Boolean) {
        // Background presence can only be turned on while Wi-Fi is available
        if (enabled && !_state.value.isWifiAvailable) {
            return
        }
        app.setBackgroundPresenceEnabled(enabled)
        updateState { copy(backgroundPresenceEnabled = enabled) }
    }

    private fun refreshWifiState() {
        updateState { copy(
            isWifiAvailable = app.isWifiConnected(),
            localIp = app.localIp()
        ) }
    }

    override fun onCleared() {
        // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
        // registered; runCatching keeps onCleared from failing.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        super.onCleared()
    }

    fun save() {
        // A parsed port is clamped to 1024..65535 and anything unparsable falls back to 9090. For
        // example, "80" becomes 1024, "70000" becomes 65535, and "" or "abc" becomes 9090.
        val port = _state.value.tcpPort.toIntOrNull()?.coerceIn(1024, 65535) ?: 9090
        app.settingsRepository.save(_state.value.nickname, port)
        app.settingsRepository.saveTorSettings(
            enabled = _state.value.torProxyEnabled,
            ownOnion = _state.value.ownOnionAddress
        )
        // Networking restarts before the Tor transport update, and localIp is read again after the
        // restart. The text field is then rewritten with the clamped port.
        app.restartNetwork()
        app.updateTorTransport()
        updateState { copy(tcpPort = port.toString(), localIp = app.localIp(), saved = true) }
    }

    /**
     * Re-reads Wi-Fi and IP on return to the screen; the Tor transport is only refreshed when the
     * in-memory toggle is on.
     */
    fun onSettingsResumed() {
        refreshWifiState()
        if (_state.value.torProxyEnabled) {
            app.updateTorTransport()
        }
    }

    fun copyFingerprint() {
        val label = app.getString(R.string.clipboard_fingerprint)
        copyToClipboard(label, _state.value.identityFingerprint)
        // identityCopied is only ever set to true here; nothing in this class clears it.
        updateState { copy(identityCopied = true) }
    }

    fun copyPublicKey() {
        val label = app.getString(R.string.clipboard_public_key)
        copyToClipboard(label, _state.value.identityPublicKey)
        updateState { copy(identityCopied = true) }
    }

    private fun copyToClipboard(label: String, text: String) {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    fun setThemeMode(mode: ThemeMode) {
        app.setThemeMode(mode)
        updateState { copy(themeMode = mode) }
    }

    fun setAppLanguage(language: AppLanguage, activity: ComponentActivity?) {
        // Choosing the current language returns early, so it neither writes storage nor recreates
        // the activity.
        if (_state.value.appLanguage == language) {
            return
        }
        app.settingsRepository.setAppLanguage(language.storageKey)
        updateState { copy(appLanguage = language) }
        // A null activity means the choice is stored but no recreate happens.
        activity?.recreate()
    }

    fun setCallPrivacyMode(mode: CallPrivacyMode) {
        // Only TOR_MAX is accepted; other modes are ignored
        if (mode != CallPrivacyMode.TOR_MAX) return
        // Only TOR_MAX reaches storage and state.
        app.settingsRepository.setCallPrivacyMode(mode)
        updateState { copy(callPrivacyMode = mode) }
    }
}
