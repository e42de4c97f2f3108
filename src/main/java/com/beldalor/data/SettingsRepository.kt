/*
 * Holds the app's settings in private SharedPreferences: nickname and TCP port, background
 * presence, Tor switches and own onion address, language, theme, call privacy, call stats and Tor
 * video quality. Getters supply a default when a key is unset, and the port is clamped to
 * 1024..65535 on both read and write, so stored and returned values agree. onionEndpointForQr
 * joins the saved onion with that port. The old global auto-delete value is read once and then
 * removed.
 */
package com.beldalor.data

import android.content.Context
import android.content.SharedPreferences
import com.beldalor.call.CallPrivacyMode
import com.beldalor.call.TorVideoQualityProfile
import com.beldalor.util.OnionAddress

/**
 * Wraps the private "beldalor_settings" preferences. Every write uses apply(), so it is visible to
 * reads in this process at once and reaches disk later.
 */
class SettingsRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("beldalor_settings", Context.MODE_PRIVATE)

    /**
     * Trimmed on read as well as in save; an unset key gives "", which displayName treats as no
     * nickname.
     */
    fun getNickname(): String =
        prefs.getString(KEY_NICKNAME, "")?.trim().orEmpty()

    /** Порт из сохранённых настроек, ограниченный диапазоном 1024..65535. */
    fun getTcpPort(): Int =
        prefs.getInt(KEY_TCP_PORT, DEFAULT_PORT).coerceIn(1024, 65535)

    /**
     * Off by default, so background presence starts only after an explicit opt-in.
     */
    fun isBackgroundPresenceEnabled(): Boolean =
        prefs.getBoolean(KEY_BACKGROUND_PRESENCE, false)

    fun setBackgroundPresenceEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BACKGROUND_PRESENCE, enabled).apply()
    }

    /**
     * Off by default; only saveTorSettings writes this key.
     */
    fun isTorProxyEnabled(): Boolean =
        prefs.getBoolean(KEY_TOR_ENABLED, false)

    /** Разрешить Tor через мобильные данные. */
    fun isTorOnMobileData(): Boolean =
        prefs.getBoolean(KEY_TOR_MOBILE, true)

    fun setTorOnMobileData(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TOR_MOBILE, enabled).apply()
    }

    /** Tor только при подключённой зарядке. */
    fun isTorOnlyWhenCharging(): Boolean =
        prefs.getBoolean(KEY_TOR_ONLY_WHEN_CHARGING, false)

    fun setTorOnlyWhenCharging(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TOR_ONLY_WHEN_CHARGING, enabled).apply()
    }

    /**
     * Both values go in one edit, so readers see them together; the port is clamped as in
     * getTcpPort, e.g. 80 is stored as 1024 and 70000 as 65535.
     */
    fun save(nickname: String, tcpPort: Int) {
        prefs.edit()
            .putString(KEY_NICKNAME, nickname.trim())
            .putInt(KEY_TCP_PORT, tcpPort.coerceIn(1024, 65535))
            .apply()
    }

    /**
     * A blank or whitespace-only stored value reads as null, the same as no address.
     */
    fun getOwnOnionAddress(): String? =
        prefs.getString(KEY_OWN_ONION, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Свой .onion с собственным TCP-портом для публикации в QR. */
    fun onionEndpointForQr(): String? {
        // Returns null when no onion is saved or normalize rejects it.
        val raw = getOwnOnionAddress() ?: return null
        val onion = OnionAddress.normalize(raw) ?: return null
        // With the default port this yields "<onion>:9090".
        return "$onion:${getTcpPort()}"
    }

    /**
     * A null or blank argument becomes a null put, which SharedPreferences treats as removing the
     * key.
     */
    fun saveOwnOnionAddress(onion: String?) {
        prefs.edit().putString(KEY_OWN_ONION, onion?.trim()?.takeIf { it.isNotEmpty() }).apply()
    }

    /**
     * Sets the Tor flag and the address in one edit; a null or blank ownOnion clears the address.
     */
    fun saveTorSettings(enabled: Boolean, ownOnion: String?) {
        prefs.edit()
            .putBoolean(KEY_TOR_ENABLED, enabled)
            .putString(KEY_OWN_ONION, ownOnion?.trim()?.takeIf { it.isNotEmpty() })
            .apply()
    }

    fun displayName(defaultDeviceName: String): String =
        getNickname().ifEmpty { defaultDeviceName }

    /**
     * Falls back to "en"; the elvis operator covers a null result from getString.
     */
    fun getAppLanguage(): String =
        prefs.getString(KEY_APP_LANGUAGE, "en") ?: "en"

    fun setAppLanguage(languageCode: String) {
        prefs.edit().putString(KEY_APP_LANGUAGE, languageCode).apply()
    }

    fun getThemeMode(): String =
        prefs.getString(KEY_THEME_MODE, "system") ?: "system"

    fun setThemeMode(mode: String) {
        prefs.edit().putString(KEY_THEME_MODE, mode).apply()
    }

    /**
     * Stored as the enum constant's name by setCallPrivacyMode; fromKey receives null when nothing
     * is saved.
     */
    fun getCallPrivacyMode(): CallPrivacyMode =
        CallPrivacyMode.fromKey(prefs.getString(KEY_CALL_PRIVACY_MODE, null))

    fun setCallPrivacyMode(mode: CallPrivacyMode) {
        prefs.edit().putString(KEY_CALL_PRIVACY_MODE, mode.name).apply()
    }

    fun isCallStatsEnabled(): Boolean =
        prefs.getBoolean(KEY_CALL_STATS, false)

    fun setCallStatsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CALL_STATS, enabled).apply()
    }

    /** Пресет качества видео при Tor. */
    fun getTorVideoQuality(): TorVideoQualityProfile =
        TorVideoQualityProfile.fromKey(prefs.getString(KEY_TOR_VIDEO_QUALITY, null))

    /**
     * Stored as storageKey rather than the enum name, and read back through fromKey.
     */
    fun setTorVideoQuality(profile: TorVideoQualityProfile) {
        prefs.edit().putString(KEY_TOR_VIDEO_QUALITY, profile.storageKey).apply()
    }

    /** Старая глобальная настройка (секунды): читается один раз и удаляется. */
    fun consumeLegacyAutoDeleteSeconds(): Long {
        // Negative stored values become 0. A zero result means there is nothing to migrate, and
        // the key is left alone.
        val value = prefs.getLong(KEY_AUTO_DELETE_SECONDS, 0).coerceAtLeast(0)
        if (value > 0) {
            // Removing the key makes a second call return 0, e.g. 3600 is returned once and then
            // 0.
            prefs.edit().remove(KEY_AUTO_DELETE_SECONDS).apply()
        }
        return value
    }

    companion object {
        /**
         * Used as the fallback in getTcpPort and must lie inside 1024..65535 to survive the clamp.
         */
        const val DEFAULT_PORT = 9090
        const val DEFAULT_EMBEDDED_SOCKS_PORT = 9160
        const val DEFAULT_TOR_HOST = "127.0.0.1"

        /**
         * These strings are the on-disk key names; renaming one leaves the value saved under the
         * old key unread.
         */
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_TCP_PORT = "tcp_port"
        private const val KEY_BACKGROUND_PRESENCE = "background_presence"
        private const val KEY_TOR_ENABLED = "tor_enabled"
        private const val KEY_OWN_ONION = "own_onion"
        private const val KEY_AUTO_DELETE_SECONDS = "auto_delete_seconds"
    private const val KEY_APP_LANGUAGE = "app_language"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_CALL_PRIVACY_MODE = "call_privacy_mode"
        private const val KEY_CALL_STATS = "call_stats_enabled"
        private const val KEY_TOR_VIDEO_QUALITY = "tor_video_quality"
        private const val KEY_TOR_MOBILE = "tor_mobile"
        private const val KEY_TOR_ONLY_WHEN_CHARGING = "tor_only_when_charging"
    }
}
