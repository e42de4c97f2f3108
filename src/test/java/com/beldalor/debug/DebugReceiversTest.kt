/*
 * Sends each debug broadcast to the app under Robolectric, as adb would, and checks its effect on
 * a second app instance from `startPeer` that talks to it over loopback. One long test walks a
 * single scenario in which every step depends on state built earlier: adding the peer from its QR,
 * direct text and file, creating a group and its invites, group sync, deleting groups, calls, wake
 * and Tor. `send` delivers a broadcast and idles the main looper so the receivers run before it
 * returns. Asynchronous effects are polled with `waitFor` until they hold or 30 s pass. A second
 * test checks that a text broadcast without a contact id is refused.
 */
package com.beldalor.debug

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldalor.BeldaLorApp
import com.beldalor.MainActivity
import com.beldalor.addContactFor
import com.beldalor.call.CallPhase
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.startPeer
import com.beldalor.stopPeer
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Each debug receiver, sent its broadcast as adb would, against a second app on loopback. */
@RunWith(RobolectricTestRunner::class)
class DebugReceiversTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeystore() = AndroidKeyStoreProvider.install()
    }

    private val app: BeldaLorApp = ApplicationProvider.getApplicationContext()
    private lateinit var peer: BeldaLorApp
    /**
     * Id of the contact that stands for `app` in the peer's own contact list; `setUp` adds it, so
     * the peer knows the app before the app knows the peer.
     */
    private var appAtPeer = 0L

    @Before
    fun setUp() {
        peer = startPeer()
        appAtPeer = runBlocking { peer.addContactFor(app) }
    }

    @After
    fun tearDown() {
        // Stops the app's embedded Tor manager and the peer so that nothing started by a test
        // keeps running into the next one.
        app.embeddedTorManager.stop()
        stopPeer(peer)
    }

    /**
     * Only String and Long extras are put on the intent; a value of any other type is skipped
     * without error.
     */
    private fun send(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(action)
        for ((key, value) in extras) {
            when (value) {
                is String -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
            }
        }
        app.sendBroadcast(intent)
        // Idling the main looper makes the registered receivers handle the broadcast before `send`
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls `what` until it returns something other than null or false, so a Boolean check keeps
     * waiting on false and a lookup keeps waiting on null. Each round idles the main looper and
     * pauses 50 ms; after 30 000 ms `withTimeout` ends the wait with a timeout exception.
     */
    private fun <T : Any> waitFor(what: suspend () -> T?): T = runBlocking {
        withTimeout(30_000) {
            var value: T? = null
            while (value == null || value == false) {
                shadowOf(Looper.getMainLooper()).idle()
                value = what()
                delay(50)
            }
            value
        }
    }

    /**
     * True when any log line under the "BeldaLor" tag starts with `prefix`.
     */
    private fun logged(prefix: String) = ShadowLog.getLogsForTag("BeldaLor").any { it.msg.startsWith(prefix) }

    private fun phase(of: BeldaLorApp) = of.voiceCallManager.state.value.phase

    @Test
    fun eachReceiverDoesWhatItsDocSays() {
        send(DebugDumpOwnQrReceiver.ACTION)
        // The own-QR receiver logs the app's contact URI.
        waitFor { logged("DEBUG_OWN_QR: beldalor://contact") }

        // The peer's QR carries its public key, fingerprint and a loopback address with its
        // current TCP port.
        val peerQr = ContactQrPayload(
            "Peer",
            peer.identityManager.publicKeyBase64,
            "127.0.0.1:${peer.settingsRepository.getTcpPort()}",
            peer.identityManager.fingerprint,
        ).toUriString()
        send(DebugAddContactReceiver.ACTION, DebugAddContactReceiver.EXTRA_QR_URI to peerQr)
        val peerAtApp = waitFor { app.contactRepository.findByFingerprint(peer.identityManager.fingerprint)?.id }
        // What the first LAN handshake records; the QR alone does not confirm the network.
        runBlocking { app.contactRepository.markLanVerified(peerAtApp, app.currentWifiNetworkId()) }

        // A 2 000-byte file whose bytes count 0..255 and wrap around: byte 256 is 0 again.
        val file = File(app.filesDir, "debug.bin").apply { writeBytes(ByteArray(2_000) { it.toByte() }) }
        send(DebugSendTextReceiver.ACTION, DebugSendTextReceiver.EXTRA_CONTACT_ID to peerAtApp, DebugSendTextReceiver.EXTRA_TEXT to "via debug")
        send(DebugSendReceiver.ACTION, DebugSendReceiver.EXTRA_FILE_PATH to file.path, DebugSendReceiver.EXTRA_CONTACT_ID to peerAtApp)
        // Both the text and the file must reach the peer under its contact for the app.
        waitFor {
            val received = peer.messageRepository.observeMessages(appAtPeer).first()
            received.any { it.text == "via debug" } && received.any { it.attachmentName == "debug.bin" }
        }

        // The member id is given twice; the accepted-member check further on expects it to count
        // once.
        send(DebugCreateGroupReceiver.ACTION, DebugCreateGroupReceiver.EXTRA_GROUP_NAME to "TestGroup 1", DebugCreateGroupReceiver.EXTRA_MEMBER_IDS to "$peerAtApp,$peerAtApp")
        // `singleOrNull` gives null while there are no groups or more than one, so the wait ends
        // only when exactly one group exists.
        val groupId = waitFor { app.database.groupDao().getAllGroups().singleOrNull()?.id }
        waitFor { peer.groupRepository.getGroup(groupId) }
        // The peer drops the group, so it can only reappear there through the resend broadcast.
        runBlocking { peer.groupRepository.deleteGroup(groupId) }
        send(DebugResendGroupInvitesReceiver.ACTION, DebugResendGroupInvitesReceiver.EXTRA_GROUP_ID to groupId)
        waitFor { peer.groupRepository.getGroup(groupId) }
        // The peer accepts the invite; the app must then list the peer as its only accepted
        // member.
        runBlocking { peer.groupInviteManager.respondToInvite(groupId, true) }
        waitFor { app.groupRepository.getAcceptedMemberContactIds(groupId) == listOf(peerAtApp) }

        send(DebugSendGroupTextReceiver.ACTION, DebugSendGroupTextReceiver.EXTRA_GROUP_ID to groupId, DebugSendGroupTextReceiver.EXTRA_TEXT to "group hello")
        send(DebugSendGroupFileReceiver.ACTION, DebugSendGroupFileReceiver.EXTRA_GROUP_ID to groupId, DebugSendGroupFileReceiver.EXTRA_FILE_PATH to file.path)
        waitFor {
            val received = peer.groupMessageRepository.observeMessages(groupId).first()
            received.any { it.text == "group hello" } && received.any { it.attachmentName == "debug.bin" }
        }
        // The log is cleared so the check below can only match this broadcast's sync line.
        ShadowLog.clear()
        send(DebugBroadcastGroupMemberSyncReceiver.ACTION, DebugBroadcastGroupMemberSyncReceiver.EXTRA_GROUP_ID to groupId)
        waitFor { logged("Group member sync sent to") }
        // A message lost here comes back from the peer's history.
        runBlocking {
            val lost = app.groupMessageRepository.observeMessages(groupId).first().first { it.text == "group hello" }
            app.groupMessageRepository.deleteMessage(lost)
        }
        send(DebugRequestFullGroupSyncReceiver.ACTION, DebugRequestFullGroupSyncReceiver.EXTRA_GROUP_ID to groupId)
        // The deleted message must be back in the app's list after the full sync request.
        waitFor { app.groupMessageRepository.observeMessages(groupId).first().any { it.text == "group hello" } }

        // The reverse direction: the peer creates a group with the app as member and invites it.
        val peerGroupId = runBlocking {
            peer.groupRepository.createGroup("Peer group", listOf(appAtPeer), peer.identityManager.fingerprint).id
        }
        peer.groupInviteManager.sendInvitesForGroup(peerGroupId)
        waitFor { app.groupRepository.getGroup(peerGroupId) }
        // The broadcast carries only the group id; the peer must then record the app as an
        // accepted member.
        send(DebugRespondGroupInviteReceiver.ACTION, DebugRespondGroupInviteReceiver.EXTRA_GROUP_ID to peerGroupId)
        waitFor { peer.groupRepository.getAcceptedMemberContactIds(peerGroupId) == listOf(appAtPeer) }
        send(DebugDeleteTestGroupsReceiver.ACTION)
        // Only the app-created "TestGroup 1" is removed; "Peer group" stays.
        waitFor { app.database.groupDao().getAllGroups().map { it.name } == listOf("Peer group") }
        send(DebugDeleteAllGroupsReceiver.ACTION)
        waitFor { app.database.groupDao().getAllGroups().isEmpty() }

        // An outgoing call from the app must ring at the peer before it is ended from the app.
        send(DebugStartCallReceiver.ACTION, DebugStartCallReceiver.EXTRA_CONTACT_ID to peerAtApp)
        waitFor { phase(peer) == CallPhase.INCOMING_RINGING }
        send(DebugEndCallReceiver.ACTION)
        // Either ENDED or IDLE is accepted, since the peer's call state may already have moved
        // back to idle.
        waitFor { phase(peer) in listOf(CallPhase.ENDED, CallPhase.IDLE) }
        // An incoming call from the peer is answered through the accept broadcast, and both sides
        // must reach ACTIVE.
        peer.voiceCallManager.startOutgoing(appAtPeer)
        waitFor { phase(app) == CallPhase.INCOMING_RINGING }
        send(DebugAcceptCallReceiver.ACTION)
        waitFor { phase(app) == CallPhase.ACTIVE && phase(peer) == CallPhase.ACTIVE }
        send(DebugEndCallReceiver.ACTION)
        waitFor { phase(peer) in listOf(CallPhase.ENDED, CallPhase.IDLE) }

        send(DebugWakeReceiver.ACTION)
        // The wake broadcast starts MainActivity with the automation-wake extra set.
        val launched = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launched.component?.className)
        assertTrue(launched.getBooleanExtra(MainActivity.EXTRA_AUTOMATION_WAKE, false))
        // 900 ms of main-looper time pass before the automation hold is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertTrue(app.isAutomationHoldActive())

        send(DebugEnableTorReceiver.ACTION)
        waitFor { app.settingsRepository.isTorProxyEnabled() }
    }

    @Test
    fun sendTextWithoutContactIdIsRefused() {
        send(DebugSendTextReceiver.ACTION, DebugSendTextReceiver.EXTRA_TEXT to "lost")
        // The refusal is logged and no contact gets pending outbox work from it.
        assertTrue(logged("DEBUG_SEND_TEXT: missing contact_id or text"))
        assertEquals(emptyList<Long>(), runBlocking { app.messageRepository.getContactIdsWithPendingOutbox() })
    }
}
