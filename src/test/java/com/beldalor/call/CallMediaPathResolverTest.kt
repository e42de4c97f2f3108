/*
 * Checks which CallMediaPath CallMediaPathResolver.resolve picks for a contact on the home LAN
 * with Tor enabled, varying the privacy mode, video, Wi-Fi availability, current network id and
 * Tor session.
 */
package com.beldalor.call

import android.app.Application
import com.beldalor.data.db.ContactEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: these classes need only a Context, not the whole app with its network.
@Config(application = Application::class)
class CallMediaPathResolverTest {
    private val home = "wlan0|192.168.8"
    /**
     * The contact's lanNetworkId equals home, so by default its LAN is the current network.
     */
    private val contact = ContactEntity(name = "Ala", ipAddress = "192.168.8.20", lanNetworkId = home)

    /**
     * Defaults describe Wi-Fi on, the home network current and no Tor session; each case overrides
     * only what it tests.
     */
    private fun resolve(
        privacyMode: CallPrivacyMode,
        withVideo: Boolean = false,
        wifiAvailable: Boolean = true,
        currentNetworkId: String? = home,
        sessionConnectedViaTor: Boolean = false,
    ) = CallMediaPathResolver.resolve(
        contact = contact,
        torEnabled = true,
        wifiAvailable = wifiAvailable,
        currentNetworkId = currentNetworkId,
        localLanIp = "192.168.8.10",
        sessionConnectedViaTor = sessionConnectedViaTor,
        privacyMode = privacyMode,
        withVideo = withVideo,
    )

    @Test
    fun picksThePathForEachCaseThePrivacyModeDistinguishes() {
        assertEquals(CallMediaPath.TOR_TCP, resolve(CallPrivacyMode.TOR_MAX))
        assertEquals(CallMediaPath.LAN_UDP, resolve(CallPrivacyMode.WEBRTC_QUALITY))
        // The same mode and LAN as above, but with video the path becomes WEBRTC instead of
        // LAN_UDP.
        assertEquals(CallMediaPath.WEBRTC, resolve(CallPrivacyMode.WEBRTC_QUALITY, withVideo = true))
        // No LAN: Wi-Fi off, or the contact's LAN belongs to another network.
        assertEquals(
            CallMediaPath.TOR_TCP,
            resolve(CallPrivacyMode.WEBRTC_QUALITY, wifiAvailable = false, sessionConnectedViaTor = true),
        )
        // Wi-Fi is still on but the network id differs from the contact's, and without a Tor
        // session the path is WEBRTC.
        assertEquals(
            CallMediaPath.WEBRTC,
            resolve(CallPrivacyMode.WEBRTC_QUALITY, currentNetworkId = "wlan0|10.1.1"),
        )
    }
}
