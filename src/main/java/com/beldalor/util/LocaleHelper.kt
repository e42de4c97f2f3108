package com.beldalor.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language chosen in settings. It runs in attachBaseContext, before the app's
 * repositories exist, so it reads the same preferences file and key as SettingsRepository itself.
 */
object LocaleHelper {
    private const val PREFS_NAME = "beldalor_settings"
    private const val KEY_APP_LANGUAGE = "app_language"

    fun readSavedLanguage(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_APP_LANGUAGE, "en") ?: "en"

    fun wrap(base: Context, language: String): Context {
        val locale = Locale(language)
        // The default locale also drives number and date formatting outside resources.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
