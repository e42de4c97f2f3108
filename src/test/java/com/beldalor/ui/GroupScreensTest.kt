package com.beldalor.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.beldalor.BeldaLorApp
import com.beldalor.data.db.GroupEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The group screens on their real view models, with a second app on loopback as the peer. */
@RunWith(RobolectricTestRunner::class)
class GroupScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app: BeldaLorApp = ApplicationProvider.getApplicationContext()
    private lateinit var peer: BeldaLorApp
    private var peerAtApp = 0L
    private var appAtPeer = 0L
    private var otherAtApp = 0L

    @Before
    fun setUp() {
        peer = startPeer()
        runBlocking {
            peerAtApp = app.contactRepository.addManual(
                "Peer", "127.0.0.1", peer.settingsRepository.getTcpPort(), peer.identityManager.publicKeyBase64,
            ).getOrThrow()
            appAtPeer = peer.contactRepository.addManual(
                "App", "127.0.0.1", app.settingsRepository.getTcpPort(), app.identityManager.publicKeyBase64,
            ).getOrThrow()
            // A member that never answers: nothing listens on port 1.
            otherAtApp = app.contactRepository.addManual("Other", "127.0.0.1", 1).getOrThrow()
        }
    }

    @After
    fun tearDown() = stopPeer(peer)

    private fun waitFor(what: suspend () -> Boolean) =
        compose.waitUntil(timeoutMillis = 30_000) { runBlocking { what() } }

    private fun chatModel(groupId: String) = GroupChatViewModel(app, SavedStateHandle(mapOf("groupId" to groupId)))

    private fun editModel(groupId: String) = GroupEditViewModel(app, SavedStateHandle(mapOf("groupId" to groupId)))

    /** The app creates a group with the peer and Other; the peer accepts the invite. */
    private fun acceptedGroup(name: String): String {
        val contacts = ContactsViewModel(app)
        contacts.updateGroupName(name)
        contacts.toggleGroupMember(peerAtApp)
        contacts.toggleGroupMember(otherAtApp)
        var created: String? = null
        contacts.createGroup { created = it }
        waitFor { created != null && peer.groupRepository.getGroup(created!!) != null }
        val id = created!!
        runBlocking { peer.groupInviteManager.respondToInvite(id, true) }
        waitFor { app.groupRepository.getAcceptedMemberContactIds(id) == listOf(peerAtApp) }
        return id
    }

    /** The peer creates a group with the app; the app holds the pending invite. */
    private fun invitedGroup(name: String): GroupEntity {
        val group = runBlocking { peer.groupRepository.createGroup(name, listOf(appAtPeer), peer.identityManager.fingerprint) }
        peer.groupInviteManager.sendInvitesForGroup(group.id)
        waitFor { app.groupRepository.getGroup(group.id) != null }
        return group
    }

    @Test
    fun createdGroupOpensItsChatAndATypedTextReachesThePeerWithRecipientStatuses() {
        val id = acceptedGroup("Team")
        var edited: String? = null
        compose.setContent { GroupChatScreen(onBack = {}, onEdit = { edited = it }, viewModel = chatModel(id)) }
        compose.onNodeWithText("Team").assertExists()
        compose.onNodeWithContentDescription("Group settings").performClick()
        assertEquals(id, edited)

        compose.onNode(hasSetTextAction()).performTextInput("hello group")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor { peer.groupMessageRepository.observeMessages(id).first().any { it.text == "hello group" } }

        waitFor { app.groupMessageRepository.observeMessages(id).first().single().let { m ->
            app.groupMessageRepository.getRecipients(id, m.clientMessageId).single().status == "DELIVERED"
        } }
        // Other accepts late: the app adds it as a recipient of what was sent, as on an invite response.
        runBlocking {
            app.groupRepository.updateMemberStatus(id, otherAtApp, "ACCEPTED")
            app.groupMessageRepository.backfillRecipientsForMember(id, otherAtApp)
        }
        compose.onNodeWithText("hello group").performTouchInput { longClick() }
        compose.onNodeWithText("Details").performClick()
        compose.onNode(hasText("Delivered") and hasAnySibling(hasText("Peer"))).assertExists()
        compose.onNode(hasText("Waiting") and hasAnySibling(hasText("Other"))).assertExists()
    }

    @Test
    fun aGroupTextFromThePeerAppearsWithTheSenderName() {
        val id = acceptedGroup("Team")
        compose.setContent { GroupChatScreen(onBack = {}, onEdit = {}, viewModel = chatModel(id)) }
        runBlocking {
            peer.groupMessageRepository.createOutgoing(
                groupId = id,
                text = "from the peer",
                ownFingerprint = peer.identityManager.fingerprint,
                ownDisplayName = peer.broadcastName(),
                recipientContactIds = peer.groupRepository.getAcceptedMemberContactIds(id),
            )
            peer.deliverGroupOutgoing(id)
        }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("from the peer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(peer.broadcastName()).assertExists()
    }

    @Test
    fun anInviteOpensTheInviteScreenAcceptingOpensTheChatAndDecliningRemovesIt() {
        val accepted = invitedGroup("Invited")
        val declined = invitedGroup("Refused")
        val contacts = ContactsViewModel(app)
        var screen by mutableStateOf("")
        var groupId by mutableStateOf("")
        compose.setContent {
            val ssh = SavedStateHandle(mapOf("groupId" to groupId))
            when (screen) {
                "invite" -> GroupInviteScreen(
                    onBack = {},
                    onAccepted = { screen = "chat" },
                    onDeclined = { screen = "declined" },
                    viewModel = GroupInviteViewModel(app, ssh),
                )
                "chat" -> GroupChatScreen(onBack = {}, onEdit = {}, viewModel = GroupChatViewModel(app, ssh))
            }
        }
        contacts.openGroup(accepted.id, { screen = "chat" }, { groupId = it; screen = "invite" })
        compose.waitUntil { screen == "invite" }
        compose.onNodeWithText("Invited").assertExists()
        compose.onNodeWithText("Accept").performClick()
        compose.waitUntil(30_000) { screen == "chat" }
        compose.onNodeWithContentDescription("Send").assertExists()
        waitFor { peer.groupRepository.getAcceptedMemberContactIds(accepted.id) == listOf(appAtPeer) }

        screen = ""
        contacts.openGroup(declined.id, { screen = "chat" }, { groupId = it; screen = "invite" })
        compose.waitUntil { screen == "invite" }
        compose.onNodeWithText("Decline").performClick()
        compose.waitUntil(30_000) { screen == "declined" }
        assertNull(runBlocking { app.groupRepository.getGroup(declined.id) })
    }

    @Test
    fun theEditScreenRefusesAnEmptyNameRenamesAndRemovesAMember() {
        val id = acceptedGroup("Team")
        val third = runBlocking { app.contactRepository.addManual("Third", "127.0.0.1", 1).getOrThrow() }
        runBlocking { app.groupRepository.addMember(id, third) }
        compose.setContent { GroupEditScreen(onBack = {}, onChanged = {}, viewModel = editModel(id)) }
        compose.onNodeWithText("Third").assertExists()

        compose.onNode(hasSetTextAction()).performTextReplacement(" ")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter a group name").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Renamed")
        compose.onNodeWithText("Save").performClick()
        waitFor { app.groupRepository.getGroup(id)?.name == "Renamed" }

        compose.onNode(hasText("Remove") and hasAnySibling(hasText("Third"))).performClick()
        waitFor { third !in app.groupRepository.getMemberContactIds(id) }
    }

    @Test
    fun leavingAGroupRemovesItFromTheList() {
        val group = invitedGroup("Invited")
        runBlocking { app.groupInviteManager.respondToInvite(group.id, true) }
        val listed = { runBlocking { app.groupRepository.observeGroups().first().map { it.id } } }
        assertEquals(listOf(group.id), listed())
        var changed = false
        compose.setContent { GroupEditScreen(onBack = {}, onChanged = { changed = true }, viewModel = editModel(group.id)) }
        compose.onNodeWithText("Leave group").performClick()
        compose.onAllNodesWithText("Leave group")[1].performClick()
        compose.waitUntil { changed }
        assertEquals(emptyList<String>(), listed())
    }
}
