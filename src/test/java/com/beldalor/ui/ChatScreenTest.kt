/*
 * Runs the chat screen on its real view model while a second app on loopback plays the contact, so
 * sends, acks, retries, replies, deletes, attachments and voice notes cross a real connection.
 * openChat pairs the two apps both ways and shows the screen with the peer's contact id as its
 * navigation argument, then waits for the connected status. The pickers owner answers every
 * activity result launch at once, with prepared files or true. waitUntil polls the database state
 * of either app while Compose idles. After each test the peer is stopped.
 */
package com.beldalor.ui

import android.Manifest
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.app.ActivityOptionsCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beldalor.BeldaLorApp
import com.beldalor.addContactFor
import com.beldalor.data.db.MessageEntity
import com.beldalor.startPeer
import com.beldalor.stopPeer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The chat screen on the real ChatViewModel, with a second app on loopback as the peer. */
@RunWith(AndroidJUnit4::class)
class ChatScreenTest : ScreenTest() {
    private lateinit var peer: BeldaLorApp
    /**
     * peerAtApp is the peer's contact id in the app's database and appAtPeer is the app's id in
     * the peer's database; openChat sets both.
     */
    private var peerAtApp = 0L
    private var appAtPeer = 0L

    /** The system pickers and permission prompts: each launch answers at once. */
    private val pickers = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int,
                contract: ActivityResultContract<I, O>,
                input: I,
                options: ActivityOptionsCompat?,
            ) {
                // Answers by contract type. GetMultipleContents gets pic1.png and pic2.png, each
                // holding the PNG signature's first four bytes plus its index byte. GetContent
                // gets notes.txt. Any other contract, such as a permission request, gets true.
                val result: Any = when (contract) {
                    is ActivityResultContracts.GetMultipleContents ->
                        listOf(1, 2).map { Uri.fromFile(file("pic$it.png", byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), it.toByte()))) }
                    is ActivityResultContracts.GetContent -> Uri.fromFile(file("notes.txt", "meeting at noon".toByteArray()))
                    else -> true
                }
                // The result type O is erased, so the cast is unchecked; dispatchResult hands the
                // value to the launcher's callback from inside the launch.
                @Suppress("UNCHECKED_CAST")
                dispatchResult(requestCode, result as O)
            }
        }
    }

    @Before
    fun openChat() {
        peer = startPeer()
        runBlocking {
            // Each side stores the other as a contact so that texts can travel both ways; the two
            // ids belong to different databases.
            peerAtApp = app.addContactFor(peer)
            appAtPeer = peer.addContactFor(app)
        }
        // The route's contactId argument, as chat/{contactId} hands it to the default view model.
        show(bundleOf("contactId" to peerAtApp)) {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickers) {
                ChatScreen(onBack = {}, onOpenContact = {})
            }
        }
        // Every test starts from an open connection to the peer.
        waitForPart("Connected")
    }

    @After
    fun stop() = stopPeer(peer)

    /**
     * Writes the bytes into the app's cache directory and returns the file, which the picker hands
     * out as a Uri.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * Matches substrings, because status lines combine several parts.
     */
    private fun waitForPart(text: String) = waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits up to 30 s (a round trip to the peer) while the main looper runs the view model. */
    private fun waitUntil(what: suspend () -> Boolean) = compose.waitUntil(30_000) {
        compose.waitForIdle()
        runBlocking { what() }
    }

    /**
     * first() takes the current list once instead of following the flow.
     */
    private suspend fun BeldaLorApp.messagesWith(contactId: Long): List<MessageEntity> =
        messageRepository.observeMessages(contactId).first()

    private fun send(text: String) {
        // onNode fails unless exactly one editable field matches, which here is the message input.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun peerSends(text: String) {
        // The peer sends through its own outbox, with urgent asking for an immediate flush, and
        // the text must then appear on the app's screen.
        runBlocking { peer.messageRepository.createOutgoingText(appAtPeer, text) }
        peer.outboxProcessor.scheduleFlush(appAtPeer, urgent = true)
        waitForText(text)
    }

    private fun messageAction(text: String, action: String) {
        // A long press opens the bubble's actions, and the action is then clicked by its label.
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun openingTheChatConnectsAndShowsTheContact() {
        compose.onNodeWithText("Peer").assertExists()
        // Matched as a substring, since the status line may carry more after these parts.
        compose.onNodeWithText("Connected · LAN · E2E", substring = true).assertExists()
    }

    @Test
    fun aTypedTextIsSentAndTurnsDeliveredWhenThePeerAcks() {
        send("hello peer")
        waitForText("hello peer")
        // First the peer must hold the text; then the app's own bubble must turn Delivered from
        // the ack.
        waitUntil { peer.messagesWith(appAtPeer).any { it.text == "hello peer" } }
        waitForPart("Delivered")
    }

    @Test
    fun aTextFromThePeerAppears() = peerSends("hi from peer")

    @Test
    fun aMessageFailedByItsRetriesIsRetriedFromItsActionsAndReachesThePeer() {
        runBlocking {
            // The message is created directly in the repository, outside the screen.
            val queued = app.messageRepository.createOutgoingText(peerAtApp, "try again")
            // Ten tries that went nowhere, as the outbox counts them.
            repeat(10) { app.messageRepository.markPendingRetry(app.messageRepository.getById(queued.id)!!, 0) }
        }
        // With its retries used up, this flush leaves the message FAILED; only then does the test
        // ask for Retry sending.
        app.outboxProcessor.scheduleFlush(peerAtApp, urgent = true)
        waitUntil { app.messagesWith(peerAtApp).single().deliveryStatus == "FAILED" }
        messageAction("try again", "Retry sending")
        waitUntil { peer.messagesWith(appAtPeer).any { it.text == "try again" } }
    }

    @Test
    fun aReplyShowsTheQuote() {
        peerSends("lunch today?")
        messageAction("lunch today?", "Reply")
        send("yes")
        // The quote in the new bubble repeats the original text.
        waitUntil { compose.onAllNodes(hasText("lunch today?")).fetchSemanticsNodes().size == 2 }
        // The peer receives the reply with the original text as its replyPreview.
        waitUntil { peer.messagesWith(appAtPeer).any { it.text == "yes" && it.replyPreview == "lunch today?" } }
    }

    @Test
    fun deleteForEveryoneRemovesTheMessageOnBothSides() {
        send("oops")
        waitUntil { peer.messagesWith(appAtPeer).any { it.text == "oops" } }
        messageAction("oops", "Delete for everyone")
        // The action opens a confirmation, and its Delete button performs the deletion.
        compose.onNodeWithText("Delete").performClick()
        waitUntil { app.messagesWith(peerAtApp).isEmpty() && peer.messagesWith(appAtPeer).isEmpty() }
        compose.onNodeWithText("oops").assertDoesNotExist()
    }

    @Test
    fun searchFindsAWordAndStepsBetweenMatches() {
        runBlocking {
            // Stored straight in the repository; the screen shows them through its observation of
            // the chat.
            listOf("apple pie", "banana", "green apple").forEach { app.messageRepository.createOutgoingText(peerAtApp, it) }
        }
        waitForText("green apple")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(field("Search in chat")).performTextInput("apple")
        // "apple" matches two of the three messages. The counter starts at the first match, Next
        // moves it to 2/2 and Previous moves it back.
        waitForText("1/2")
        compose.onNodeWithContentDescription("Next result").performClick()
        waitForText("2/2")
        compose.onNodeWithContentDescription("Previous result").performClick()
        waitForText("1/2")
    }

    @Test
    fun aPickedFileAndTwoPicturesGoOutAsAnAttachmentAndABundle() {
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("File").performClick()
        // The File entry launches GetContent, which the pickers owner answers with notes.txt.
        waitForText("notes.txt")
        compose.onNodeWithText("Send").performClick()
        waitForText("notes.txt")
        compose.onNodeWithContentDescription("Attach").performClick()
        // The gallery entry launches GetMultipleContents, which is answered with both pictures.
        compose.onNodeWithText("Photo from gallery").performClick()
        waitForText("pic2.png")
        compose.onNodeWithText("Send").performClick()
        waitUntil {
            val received = peer.messagesWith(appAtPeer)
            // The file must arrive with its content intact, and the two pictures must arrive as
            // one BUNDLE message that holds two attachments.
            received.any { it.attachmentName == "notes.txt" && File(it.attachmentPath!!).readText() == "meeting at noon" } &&
                received.any { it.messageType == "BUNDLE" && peer.messageRepository.getAttachmentsForMessage(it.id).size == 2 }
        }
    }

    @Test
    fun aRecordedVoiceMessageIsSentAndPlays() {
        // Granted up front, so recording does not wait on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = compose.onNodeWithContentDescription("Hold to record")
        mic.performTouchInput { down(center) }
        // The button is held for 1.5 s so the recording has some length.
        Thread.sleep(1_500)
        mic.performTouchInput { up() }
        waitForPart("Voice message")
        compose.onNodeWithText("Send").performClick()
        waitUntil { peer.messagesWith(appAtPeer).any { it.mimeType?.startsWith("audio/") == true } }
        val path = runBlocking { app.messagesWith(peerAtApp).single().attachmentPath!! }
        // ShadowMediaPlayer needs media info registered for the file's path; here it is 1,500 ms
        // long and prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1_500, 0))
        compose.onNodeWithContentDescription("Play").performClick()
        waitFor { compose.onAllNodes(hasContentDescription("Pause")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theMuteAndAutoDeleteDialogsStoreTheirChoice() {
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Mute notifications").performClick()
        compose.onNodeWithText("For 1 hour").performClick()
        // Muting for one hour stores a timestamp in the future.
        waitUntil { app.contactRepository.getById(peerAtApp)!!.notificationsMutedUntil > System.currentTimeMillis() }
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Auto-delete messages").performClick()
        compose.onNodeWithText("After 24 hours").performClick()
        // 24 hours is stored as 86,400 seconds.
        waitUntil { app.contactRepository.getById(peerAtApp)!!.autoDeleteSeconds == 86_400L }
    }

    @Test
    fun aDoubleTapOnSendSendsOnce() {
        // The view model is built without the screen, so both sendMessage calls run back to back
        // with no recomposition between them.
        val model = ChatViewModel(app, SavedStateHandle(mapOf("contactId" to peerAtApp)))
        model.updateInput(TextFieldValue("once"))
        model.sendMessage()
        model.sendMessage()
        // An empty input shows that the send has finished, and only one message may be stored by
        // then.
        waitUntil { model.state.value.messageInput.text.isEmpty() }
        assertEquals(listOf("once"), runBlocking { app.messagesWith(peerAtApp) }.map { it.text })
    }

    @Test
    fun sendingWithAnEmptyInputDoesNothing() {
        // First a click on an empty input, then a send of spaces only; neither may store anything.
        compose.onNodeWithContentDescription("Send").performClick()
        send("   ")
        compose.waitForIdle()
        assertTrue(runBlocking { app.messagesWith(peerAtApp) }.isEmpty())
    }
}
