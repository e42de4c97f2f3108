/*
 * Drives the settings screen in the shared host on the app's own Application and checks its
 * effects. One test saves a name and a port, then connects to that port to show the app now
 * listens there; the other picks Dark and Polish, then waits for the recreated activity to show
 * Polish texts.
 */
package com.beldalor.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest : ScreenTest() {
    @Test
    fun savesNicknameAndPortAndTheServerListensThere() {
        // The OS hands out a free port and use closes the socket at once, so the app can bind it
        // after Save.
        val port = ServerSocket(0).use { it.localPort }
        show { SettingsScreen(onBack = {}) }
        compose.onNode(field("Your name")).performTextReplacement("Zoe")
        compose.onNode(field("TCP port")).performScrollTo().performTextReplacement(port.toString())
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals("Zoe", app.settingsRepository.getNickname())
        assertEquals(port, app.settingsRepository.getTcpPort())
        // The constructor throws if nothing accepts on the port, which fails the test.
        Socket("127.0.0.1", port).close()
    }

    @Test
    fun switchesTheThemeAndTheLanguage() {
        show { SettingsScreen(onBack = {}) }
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(ThemeMode.DARK, app.themeMode.value)

        compose.onNodeWithText("Polski").performScrollTo().performClick()
        // The activity is recreated in the chosen language.
        waitForText("Ustawienia")
        compose.onNodeWithText("Zapisz").assertExists()
    }
}
