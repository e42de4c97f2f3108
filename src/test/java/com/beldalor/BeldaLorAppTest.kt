package com.beldalor

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldalor.data.AttachmentItem
import com.beldalor.service.BeldaLorForegroundService
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.net.Socket
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app as the host starts it, against a second app on loopback. */
@RunWith(RobolectricTestRunner::class)
class BeldaLorAppTest {
    companion object {
        // The app's onCreate opens the identity, so the keystore stand-in goes in before it.
        @JvmStatic
        @BeforeClass
        fun installKeystore() = AndroidKeyStoreProvider.install()
    }

    private val app: BeldaLorApp = ApplicationProvider.getApplicationContext()
    private lateinit var peer: BeldaLorApp
    private var peerAtApp = 0L
    private var appAtPeer = 0L

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        peer = startPeer()
        runBlocking {
            peerAtApp = app.addContactFor(peer)
            appAtPeer = peer.addContactFor(app)
        }
    }

    @After
    fun tearDown() {
        System.clearProperty("beldalor.broadcastAddress")
        stopPeer(peer)
    }

    private fun waitFor(what: suspend () -> Boolean) = runBlocking {
        withTimeout(30_000) {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (what()) break
                delay(50)
            }
        }
    }

    private suspend fun BeldaLorApp.messagesFrom(contactId: Long) =
        messageRepository.observeMessages(contactId).first()

    private suspend fun BeldaLorApp.status(messageId: Long) = messageRepository.getById(messageId)?.deliveryStatus

    /** Queues a text as the chat screen does and waits for the peer's delivery ack. */
    private fun sendText(from: BeldaLorApp, to: Long, text: String): Long {
        val id = runBlocking { from.messageRepository.createOutgoingText(to, text).id }
        from.outboxProcessor.scheduleFlush(to, urgent = true)
        waitFor { from.status(id) == "DELIVERED" }
        return id
    }

    @Test
    fun appStartsWithDatabaseIdentityAndServerOnTheSettingsPort() {
        assertEquals(listOf(peerAtApp), runBlocking { app.contactRepository.listAll().map { it.id } })
        assertTrue(app.identityManager.fingerprint.isNotBlank())
        Socket("127.0.0.1", app.settingsRepository.getTcpPort()).close()
    }

    @Test
    fun keepaliveServiceShowsItsNotificationAndIsStartedAgainWhileWanted() {
        // Presence pings go to this machine only.
        System.setProperty("beldalor.broadcastAddress", "127.255.255.255")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val keepalive = BeldaLorForegroundService::class.java.name

        app.setBackgroundPresenceEnabled(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(keepalive, shadowOf(app).nextStartedService.component?.className)
        while (shadowOf(app).nextStartedService != null) continue
        val service = Robolectric.buildService(BeldaLorForegroundService::class.java).create().startCommand(0, 1)
        assertEquals("beldalor_presence", shadowOf(service.get()).lastForegroundNotification.channelId)
        service.destroy()
        waitFor { shadowOf(app).nextStartedService?.component?.className == keepalive }
        app.presenceManager.stop()
    }

    @Test
    fun textReachesPeerAndItsAcksMarkItDeliveredThenRead() {
        val id = sendText(app, peerAtApp, "hello peer")
        assertEquals(listOf("hello peer"), runBlocking { peer.messagesFrom(appAtPeer).map { it.text } })

        // The peer opens the chat.
        peer.activeChatContactId = appAtPeer
        runBlocking { peer.messageDispatcher.sendReadReceiptsForContact(appAtPeer) }
        waitFor { app.status(id) == "READ" }
    }

    @Test
    fun textFromPeerIsStoredOnceAndNotifiesUnlessMuted() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val id = sendText(peer, appAtPeer, "hi app")
        // The same packet again is not stored twice.
        runBlocking {
            val sent = peer.messageRepository.getById(id)!!
            peer.transport.sendText2(sent.clientMessageId!!, sent.text, peer.messageRepository.metaFromEntity(sent))
        }
        sendText(peer, appAtPeer, "second")
        assertEquals(listOf("hi app", "second"), runBlocking { app.messagesFrom(peerAtApp).map { it.text } })
        val shown = notifications.allNotifications.single()
        assertEquals("second", shown.extras.getString(Notification.EXTRA_TEXT))
        // A tap opens the chat in MainActivity.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("com.beldalor.MainActivity", tap.component?.className)
        assertEquals(peerAtApp, tap.getLongExtra("com.beldalor.extra.CONTACT_ID", -1L))

        app.messageNotifier.clearForContact(peerAtApp)
        runBlocking { app.contactRepository.setNotificationsMuted(peerAtApp, true) }
        sendText(peer, appAtPeer, "quiet")
        assertEquals(3, runBlocking { app.messagesFrom(peerAtApp).size })
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun fileAboveTheChunkSizeAndBundleAreDelivered() {
        val big = File(app.cacheDir, "big.bin").apply { writeBytes(Random(7).nextBytes(300_000)) }
        val parts = listOf("a.txt" to "alpha", "b.txt" to "beta").map { (name, text) ->
            AttachmentItem(File(app.cacheDir, name).apply { writeText(text) }, name, "text/plain", "FILE")
        }
        val ids = runBlocking {
            listOf(
                app.messageRepository.createOutgoingAttachment(peerAtApp, big, "big.bin", "application/octet-stream", "FILE").id,
                app.messageRepository.createOutgoingBundle(peerAtApp, parts).id,
            )
        }
        app.outboxProcessor.scheduleFlush(peerAtApp, urgent = true)
        waitFor { ids.all { app.status(it) == "DELIVERED" } }

        runBlocking {
            val (file, bundle) = peer.messagesFrom(appAtPeer).sortedBy { it.id }
            assertArrayEquals(big.readBytes(), File(file.attachmentPath!!).readBytes())
            val received = peer.messageRepository.getAttachmentsForMessage(bundle.id)
            assertEquals(listOf("alpha", "beta"), received.sortedBy { it.fileName }.map { File(it.filePath).readText() })
        }
    }

    @Test
    fun deleteForAllRemovesTheMessageOnThePeer() {
        val id = sendText(app, peerAtApp, "oops")
        runBlocking {
            val message = app.messageRepository.getById(id)!!
            app.messageRepository.deleteMessage(message)
            app.transport.sendDelete(message.clientMessageId!!, 1)
        }
        waitFor { peer.messagesFrom(appAtPeer).isEmpty() }
    }

    @Test
    fun groupInviteIsAcceptedAndGroupTextsGoBothWays() {
        val groupId = runBlocking {
            app.groupRepository.createGroup("Team", listOf(peerAtApp), app.identityManager.fingerprint).id
        }
        app.groupInviteManager.sendInvitesForGroup(groupId)
        waitFor { peer.groupRepository.getGroup(groupId) != null }
        runBlocking { peer.groupInviteManager.respondToInvite(groupId, true) }
        waitFor { app.groupRepository.getAcceptedMemberContactIds(groupId) == listOf(peerAtApp) }

        sendGroupText(app, groupId, "to the team")
        waitFor { peer.groupMessageRepository.observeMessages(groupId).first().any { it.text == "to the team" } }
        sendGroupText(peer, groupId, "from the peer")
        waitFor { app.groupMessageRepository.observeMessages(groupId).first().any { it.text == "from the peer" } }
    }

    private fun sendGroupText(from: BeldaLorApp, groupId: String, text: String) = runBlocking {
        from.groupMessageRepository.createOutgoing(
            groupId,
            text,
            from.identityManager.fingerprint,
            from.broadcastName(),
            from.groupRepository.getAcceptedMemberContactIds(groupId),
        )
        from.deliverGroupOutgoing(groupId)
    }
}
