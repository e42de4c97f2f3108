package com.beldalor.ui

import com.beldalor.call.CallPrivacyMode
import com.beldalor.tor.EmbeddedTorStatus

/**
 * Immutable snapshot of the settings screen, with a default for every field. The port is held as
 * text, so it can contain something that isn't a valid port number. Call privacy defaults to
 * TOR_MAX even while Tor itself is off.
 */
data class SettingsUiState(
    val nickname: String = "",
    val tcpPort: String = "9090",
    val localIp: String = "",
    val identityFingerprint: String = "",
    val identityPublicKey: String = "",
    val backgroundPresenceEnabled: Boolean = false,
    val torProxyEnabled: Boolean = false,
    val torOnMobileData: Boolean = true,
    val torOnlyWhenCharging: Boolean = false,
    /** Current charging state. */
    val isCharging: Boolean = false,
    /** Why Tor is suspended, or null if it isn't. */
    val torSuspendedReason: String? = null,
    /** Embedded-Tor lifecycle status. */
    val embeddedTorStatus: EmbeddedTorStatus = EmbeddedTorStatus.Off,
    /** Your own onion address, or blank if unavailable. */
    val ownOnionAddress: String = "",
    val torStatusMessage: String? = null,
    val torStarting: Boolean = false,
    val saved: Boolean = false,
    val identityCopied: Boolean = false,
    val showQr: Boolean = false,
    val isWifiAvailable: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val appLanguage: AppLanguage = AppLanguage.ENGLISH,
    val callPrivacyMode: CallPrivacyMode = CallPrivacyMode.TOR_MAX
)
