/*
 * UI languages, each pairing a stored key with a display name.
 */
package com.beldalor.ui

enum class AppLanguage(
    val storageKey: String,
    val displayName: String
) {
    ENGLISH("en", "English"),
    POLISH("pl", "Polski");

    companion object {
        /**
         * Null or unknown keys, for example "de", yield ENGLISH.
         */
        fun fromKey(key: String?): AppLanguage = when (key) {
            "pl" -> POLISH
            else -> ENGLISH
        }
    }
}
