/*
 * Checks that values written through one `SettingsRepository` are read back by another instance
 * over the same context, with the nickname trimmed, a blank onion address read back as null and
 * the TCP port clamped to 1024..65535.
 */
package com.beldalor.data

import com.beldalor.call.CallPrivacyMode
import com.beldalor.call.TorVideoQualityProfile
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsRepositoryTest : DataLayerTest() {
    @Test
    fun settingsAreSavedAndReadBack_portClamped() {
        val settings = SettingsRepository(context)
        assertEquals(SettingsRepository.DEFAULT_PORT, settings.getTcpPort())
        // Port 80 is below the allowed range and reads back as 1024; " Ala " reads back trimmed.
        settings.save(" Ala ", 80)
        // A blank onion address reads back as null.
        settings.saveTorSettings(true, " ")
        settings.setCallPrivacyMode(CallPrivacyMode.WEBRTC_QUALITY)
        settings.setTorVideoQuality(TorVideoQualityProfile.MEDIUM)
        settings.setThemeMode("dark")

        val reread = SettingsRepository(context)
        assertEquals(listOf<Any?>("Ala", 1024, true, null), listOf(reread.getNickname(), reread.getTcpPort(), reread.isTorProxyEnabled(), reread.getOwnOnionAddress()))
        assertEquals(CallPrivacyMode.WEBRTC_QUALITY to TorVideoQualityProfile.MEDIUM, reread.getCallPrivacyMode() to reread.getTorVideoQuality())
        assertEquals("dark", reread.getThemeMode())
        // `reread` was created before this write and still sees 65535, so reads go to storage
        // rather than to values held from construction.
        settings.save("Ala", 70_000)
        assertEquals(65535, reread.getTcpPort())
    }
}
