package com.beldalor.ui

/** App theme choice; the storage key is what SettingsRepository keeps ("system" by default). */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
    ;

    fun storageKey(): String = name.lowercase()

    companion object {
        /** Null or unknown keys fall back to SYSTEM. */
        fun fromKey(key: String?): ThemeMode =
            entries.find { it.storageKey() == key } ?: SYSTEM
    }
}
