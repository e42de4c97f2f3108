package com.beldalor.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.beldalor.R

/**
 * Material 3 theme of the app. The schemes set a real background colour, because
 * BeldaLorColors.isDarkTheme reads darkness from it.
 */
@Composable
fun BeldaLorTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_200),
            background = Color(0xFF121212),
            surface = Color(0xFF1E1E1E),
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_700),
            background = colorResource(R.color.white),
            surface = colorResource(R.color.white),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
