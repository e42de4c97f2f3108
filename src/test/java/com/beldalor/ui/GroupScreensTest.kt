/*
 * Drives the group screens on their real view models, with a second app on loopback as the peer
 * and a third contact, Other, that never answers. acceptedGroup creates a group the way the
 * contacts screen does and waits for the peer to accept it. invitedGroup has the peer create a
 * group and waits until the app holds the invite. eventually polls the database state of either
 * app while running the main looper, where the view models do their work. The tests cover sending,
 * per-recipient status, double taps, emoji insertion, incoming messages, highlighting, invites,
 * editing and leaving.
 */
package com.beldalor.ui

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldalor.BeldaLorApp
import com.beldalor.addContactFor
import com.beldalor.data.db.GroupEntity
import com.beldalor.startPeer
import com.beldalor.stopPeer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The group screens on their real view models, with a second app on loopback as the peer. */
@RunWith(RobolectricTestRunner::class)
class GroupScreensTest : ScreenTest() {
    private lateinit var peer: BeldaLorApp
    /**
     * Contact ids: the peer and Other in the app's database, and the app in the peer's database.
     */
    private var peerAtApp = 0L
    private var appAtPeer = 0L
    private var otherAtApp = 0L

    @Before
    fun setUp() {
        peer = startPeer()
        runBlocking {
            peerAtApp = app.addContactFor(peer)
            appAtPeer = peer.addContactFor(app)
            // A member that never answers: nothing listens on port 1.
            otherAtApp = app.contactRepository.addManual("Other", "127.0.0.2", 1).getOrThrow()
        }
    }

    @After
    fun tearDown() = stopPeer(peer)

    /** Waits for a state that the apps reach over the network, while the main looper runs. */
    private fun eventually(what: suspend () -> Boolean) = compose.waitUntil(timeoutMillis = 30_000) {
        // Runs queued main-looper work before each check, then evaluates the suspend condition on
        // the test thread.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { what() }
    }

    /**
     * The navigation argument from which the group screens' view models read the group id.
     */
    private fun argsFor(id: String) = bundleOf("groupId" to id)

    /** The app creates a group with the peer and Other as the contacts screen does; the peer accepts. */
    private fun acceptedGroup(name: String): String {
        val contacts = ContactsViewModel(app)
        // The name and both members are set first, and createGroup reports the new id through its
        // callback.
        contacts.updateGroupName(name)
        contacts.toggleGroupMember(peerAtApp)
        contacts.toggleGroupMember(otherAtApp)
        var created: String? = null
        contacts.createGroup { created = it }
        // The invite has reached the peer once the peer stores a group with that id.
        eventually { created?.let { peer.groupRepository.getGroup(it) } != null }
        val id = created!!
        runBlocking { peer.groupInviteManager.respondToInvite(id, true) }
        // Only the peer accepts and Other never answers, so the accepted members are exactly the
        // peer.
        eventually { app.groupRepository.getAcceptedMemberContactIds(id) == listOf(peerAtApp) }
        return id
    }

    /** The peer creates a group with the app; the app holds the pending invite. */
    private fun invitedGroup(name: String): GroupEntity {
        // The peer creates a group whose only listed member is the app's contact, then sends the
        // invites.
        val group = runBlocking { peer.groupRepository.createGroup(name, listOf(appAtPeer), peer.identityManager.fingerprint) }
        peer.groupInviteManager.sendInvitesForGroup(group.id)
        eventually { app.groupRepository.getGroup(group.id) != null }
        return group
    }

    @Test
    fun aCreatedGroupOpensItsChatAndATypedTextReachesThePeerWithEachRecipientsStatus() {
        val id = acceptedGroup("Team")
        var edited: String? = null
        show(argsFor(id)) { GroupChatScreen(onBack = {}, onEdit = { edited = it }) }
        waitForText("Team")
        compose.onNodeWithContentDescription("Group settings").performClick()
        // The settings button reports this group's id through onEdit.
        assertEquals(id, edited)

        compose.onNode(hasSetTextAction()).performTextInput("hello group")
        compose.onNodeWithContentDescription("Send").performClick()
        eventually { peer.groupMessageRepository.observeMessages(id).first().any { it.text == "hello group" } }
        eventually {
            val sent = app.groupMessageRepository.observeMessages(id).first().single()
            // The app's only sent message must list its single recipient as DELIVERED.
            app.groupMessageRepository.getRecipients(id, sent.clientMessageId).single().status == "DELIVERED"
        }
        // Other accepts late: the app adds it as a recipient of what was sent, as on an invite response.
        runBlocking {
            app.groupRepository.updateMemberStatus(id, otherAtApp, "ACCEPTED")
            app.groupMessageRepository.backfillRecipientsForMember(id, otherAtApp)
        }
        compose.onNodeWithText("hello group").performTouchInput { longClick() }
        compose.onNodeWithText("Details").performClick()
        // Each recipient row is its name followed by its status, under the Recipients heading.
        eventually {
            val texts = compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            // Texts after the Recipients heading come in name and status pairs. The first four
            // texts make two rows, which are compared as a set so that row order does not matter.
            texts.dropWhile { it != "Recipients" }.drop(1).take(4).chunked(2).toSet() ==
                setOf(listOf("Peer", "Delivered"), listOf("Other", "Waiting"))
        }
    }

    @Test
    fun aDoubleTapOnSendSendsOnce() {
        val id = acceptedGroup("Team")
        // Built without the screen, so both sendMessage calls follow each other with no
        // recomposition between them; the test first waits until the model reports it may send.
        val model = GroupChatViewModel(app, SavedStateHandle(mapOf("groupId" to id)))
        eventually { model.state.value.canSendMessages }
        model.updateInput(TextFieldValue("once"))
        model.sendMessage()
        model.sendMessage()
        eventually { model.state.value.messageInput.text.isEmpty() }
        // Exactly one message must be stored, although send was called twice.
        assertEquals(listOf("once"), runBlocking { app.groupMessageRepository.observeMessages(id).first().map { it.text } })
    }

    @Test
    fun anEmojiReplacesABackwardSelectionOnce() {
        // A group created only locally, since editing the input needs no network step.
        val id = runBlocking { app.groupRepository.createGroup("Team", listOf(peerAtApp), app.identityManager.fingerprint).id }
        val model = GroupChatViewModel(app, SavedStateHandle(mapOf("groupId" to id)))
        // TextRange(2, 1) selects "b" with its start after its end, and the emoji must replace it
        // once, giving "a😀c".
        model.updateInput(TextFieldValue("abc", TextRange(2, 1)))
        model.insertEmoji("😀")
        assertEquals("a😀c", model.state.value.messageInput.text)
    }

    @Test
    fun aGroupTextFromThePeerAppearsWithTheSendersName() {
        val id = acceptedGroup("Team")
        show(argsFor(id)) { GroupChatScreen(onBack = {}, onEdit = {}) }
        peerSends(id, "from the peer")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("from the peer").fetchSemanticsNodes().isNotEmpty() }
        // Uses the unmerged tree so that the sender's name and the text are separate sibling
        // nodes.
        compose.onNode(hasText("Peer") and hasAnySibling(hasText("from the peer")), useUnmergedTree = true).assertExists()
    }

    /** The peer sends [text] to the group; returns its id once the app holds it. */
    private fun peerSends(id: String, text: String): String {
        runBlocking {
            // Creates the message for the peer's accepted members, the app among them, then
            // delivers it at once.
            peer.groupMessageRepository.createOutgoing(
                groupId = id,
                text = text,
                ownFingerprint = peer.identityManager.fingerprint,
                ownDisplayName = peer.broadcastName(),
                recipientContactIds = peer.groupRepository.getAcceptedMemberContactIds(id),
            )
            peer.deliverGroupOutgoing(id)
        }
        var stored: String? = null
        // The returned id is the message's clientMessageId as the app stores it.
        eventually { stored = app.groupMessageRepository.observeMessages(id).first().find { it.text == text }?.clientMessageId; stored != null }
        return stored!!
    }

    @Test
    fun storedHistoryOpensUnhighlightedAndAMessageArrivingAfterIsHighlighted() {
        val id = acceptedGroup("Team")
        peerSends(id, "Witaj w Latarni!")
        runBlocking {
            // The app's own reply is stored here but not delivered, so the history has messages in
            // both directions before the screen opens.
            app.groupMessageRepository.createOutgoing(id, "Dzięki, jestem", app.identityManager.fingerprint, app.broadcastName(), listOf(peerAtApp))
        }
        lateinit var model: GroupChatViewModel
        // The view model comes from the host's arguments, as the group_chat route's entry gives it.
        show(argsFor(id)) { GroupChatScreen(onBack = {}, onEdit = {}, viewModel = viewModel<GroupChatViewModel>().also { model = it }) }
        waitForText("Witaj w Latarni!")
        waitForText("Dzięki, jestem")
        // Idles again so that any highlight caused by opening the chat would show up before the
        // check.
        compose.waitForIdle()
        assertEquals(emptySet<String>(), model.state.value.highlightedClientMessageIds)

        val arrived = peerSends(id, "Nowa wiadomość")
        // Only the message that arrived while the chat was open may be highlighted.
        waitFor { model.state.value.highlightedClientMessageIds == setOf(arrived) }
    }

    @Test
    fun anInviteOpensTheInviteScreenAcceptingOpensTheChatAndDecliningRemovesIt() {
        val accepted = invitedGroup("Invited")
        val declined = invitedGroup("Refused")
        val contacts = ContactsViewModel(app)
        // Compose state that decides which screen show renders; the invite and chat view models
        // are rebuilt whenever groupId changes.
        var screen by mutableStateOf("")
        var groupId by mutableStateOf("")
        show {
            val args = remember(groupId) { SavedStateHandle(mapOf("groupId" to groupId)) }
            when (screen) {
                "invite" -> GroupInviteScreen(
                    onBack = {},
                    onAccepted = { screen = "chat" },
                    onDeclined = { screen = "declined" },
                    viewModel = remember(groupId) { GroupInviteViewModel(app, args) },
                )
                "chat" -> GroupChatScreen(onBack = {}, onEdit = {}, viewModel = remember(groupId) { GroupChatViewModel(app, args) })
            }
        }
        // The invite callback for openGroup, which must be the one chosen for both pending
        // invites.
        val openInvite = { id: String -> groupId = id; screen = "invite" }
        contacts.openGroup(accepted.id, { screen = "chat" }, openInvite)
        eventually { screen == "invite" }
        waitForText("Invited")
        compose.onNodeWithText("Accept").performClick()
        eventually { screen == "chat" }
        waitForText("Invited")
        // Accepting reaches the peer, which then lists the app as its accepted member.
        eventually { peer.groupRepository.getAcceptedMemberContactIds(accepted.id) == listOf(appAtPeer) }

        contacts.openGroup(declined.id, { screen = "chat" }, openInvite)
        eventually { screen == "invite" && groupId == declined.id }
        waitForText("Refused")
        compose.onNodeWithText("Decline").performClick()
        eventually { screen == "declined" }
        // Declining deletes the group from the app's database.
        assertNull(runBlocking { app.groupRepository.getGroup(declined.id) })
    }

    @Test
    fun theEditScreenRefusesAnEmptyNameRenamesAndRemovesAMember() {
        val id = acceptedGroup("Team")
        // A third member on port 1, so a Remove row exists for a member other than the peer and
        // Other.
        val third = runBlocking { app.contactRepository.addManual("Third", "127.0.0.3", 1).getOrThrow() }
        runBlocking { app.groupRepository.addMember(id, third) }
        show(argsFor(id)) { GroupEditScreen(onBack = {}, onChanged = {}) }
        waitForText("Team")

        // A blank name must be refused with a message before the real rename.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ")
        compose.onNodeWithText("Save").performClick()
        waitForText("Enter a group name")
        compose.onNode(hasSetTextAction()).performTextReplacement("Renamed")
        compose.onNodeWithText("Save").performClick()
        eventually { app.groupRepository.getGroup(id)?.name == "Renamed" }

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Third"))
        // Lazy rows are no semantics nodes of their own: Third's Remove is the one on its line.
        val row = compose.onNodeWithText("Third").fetchSemanticsNode().boundsInRoot.center.y
        val removes = compose.onAllNodesWithText("Remove")
        // Picks the Remove whose vertical bounds contain the centre of Third's row.
        removes[removes.fetchSemanticsNodes().indexOfFirst { row in it.boundsInRoot.top..it.boundsInRoot.bottom }].performClick()
        eventually { third !in app.groupRepository.getMemberContactIds(id) }
    }

    @Test
    fun leavingAGroupRemovesItFromTheList() {
        val group = invitedGroup("Invited")
        // The app accepts the invite, so the group appears in its list before it leaves.
        runBlocking { app.groupInviteManager.respondToInvite(group.id, true) }
        val listed = { runBlocking { app.groupRepository.observeGroups().first().map { it.id } } }
        assertEquals(listOf(group.id), listed())
        var changed = false
        show(argsFor(group.id)) { GroupEditScreen(onBack = {}, onChanged = { changed = true }) }
        waitForText("Invited")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Leave group"))
        compose.onNodeWithText("Leave group").performClick()
        // The dialog's own Leave group button, told apart from the screen's button by its dialog
        // ancestor.
        compose.onNode(hasText("Leave group") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        eventually { changed }
        // After leaving, the app lists no groups.
        assertEquals(emptyList<String>(), listed())
    }
}
