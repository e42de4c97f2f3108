/*
 * Drives MainActivity under Robolectric on the real BeldaLorApp, launching it with intents that
 * carry contact or group ids and checking through Compose semantics which screen appears. Screens
 * are recognised by content descriptions or texts taken from the app's string resources: the
 * contacts list's add button means the list is showing, and the chat's call button means a chat is
 * open. Contacts and group invites are put in through the app's repositories with runBlocking,
 * before launch or while the activity runs. The video call test starts a second app as a peer and
 * stops it in a finally block. The last test checks the app's foreground tracking by moving the
 * activity through lifecycle states and idling the main looper.
 */
package com.beldalor

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.beldalor.call.CallMediaPath
import com.beldalor.call.CallPhase
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** MainActivity on the app's own Application: where its launch intents and routes lead. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        // The app's onCreate opens the identity, so the keystore stand-in goes in before it.
        @JvmStatic
        @BeforeClass
        fun installKeystore() = AndroidKeyStoreProvider.install()
    }

    // Effects run on the test thread, as on a device's main thread (MainActivity navigates from one).
    @get:Rule val compose = createEmptyComposeRule()
    private val app: BeldaLorApp = ApplicationProvider.getApplicationContext()

    /**
     * Builds an explicit MainActivity intent and runs [extras] on it as receiver, so the default
     * launch adds nothing; callers close the scenario with use.
     */
    private fun launch(extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).apply(extras))

    /**
     * Resolves the description through the app's resources, so it matches the text in the current
     * locale.
     */
    private fun described(id: Int) = hasContentDescription(app.getString(id))

    /** Waits for the one node described by [id] (by default the contacts list's add button). */
    private fun awaitNode(id: Int = R.string.contacts_add_contact): SemanticsNodeInteraction {
        // Fails if no node matches within 5000 ms, and also if more than one does.
        compose.waitUntilExactlyOneExists(described(id), 5_000)
        return compose.onNode(described(id))
    }

    @Test
    fun launcherIntentAndContactIdZeroStayOnTheContactsList() {
        // The manifest's launcher intent; !! fails the test if the package declares no launcher
        // activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // An explicit contact id of 0L, which the test expects to behave like no id at all.
        val idZero = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CONTACT_ID, 0L)
        for (intent in listOf(launcher, idZero)) {
            ActivityScenario.launch<MainActivity>(intent).use {
                awaitNode()
                // Advances the Compose clock by 1000 ms so that any delayed navigation to a chat
                // would already have happened before its absence is asserted.
                compose.mainClock.advanceTimeBy(1_000)
                compose.onNode(described(R.string.chat_call)).assertDoesNotExist()
            }
        }
    }

    @Test
    fun contactIdOpensItsChatAboveTheListAndDeletingItThereReturnsToTheList() {
        // addManual returns a Result; getOrThrow fails the test if adding fails, and otherwise
        // gives the new row's Long id.
        val id = runBlocking { app.contactRepository.addManual("Ala", "127.0.0.1", 9191).getOrThrow() }
        launch { putExtra(MainActivity.EXTRA_CONTACT_ID, id) }.use { scenario ->
            awaitNode(R.string.chat_call)
            // Back from the deep-linked chat must land on the list, which shows the chat was
            // opened on top of it.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntilDoesNotExist(described(R.string.chat_call), 5_000)
            awaitNode()
            // Deleting the contact from its chat's edit screen leaves both for the list.
            compose.onNodeWithText("Ala").performClick()
            // Path to deletion: chat options menu, edit contact, the delete button scrolled into
            // view, then the confirming delete.
            awaitNode(R.string.chat_options).performClick()
            compose.onNodeWithText(app.getString(R.string.chat_edit_contact)).performClick()
            compose.onNodeWithText(app.getString(R.string.contact_edit_delete)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.delete)).performClick()
            // Once the edit screen's delete button is gone, the edit screen has closed.
            compose.waitUntilDoesNotExist(hasText(app.getString(R.string.contact_edit_delete)), 5_000)
            awaitNode()
            compose.onNode(described(R.string.chat_call)).assertDoesNotExist()
        }
    }

    @Test
    fun groupIdWithAPendingInviteOpensTheInvite() {
        val creator = runBlocking { app.contactRepository.addManual("Ola", "127.0.0.1", 9191).getOrThrow() }
        // The creator is the contact added above, so the invite is pending from a known contact.
        runBlocking { app.groupRepository.receiveInvite("group-1", "Team", "creator-fingerprint", creator) }
        launch { putExtra(MainActivity.EXTRA_GROUP_ID, "group-1") }.use {
            compose.waitUntilExactlyOneExists(hasText(app.getString(R.string.group_invite_title)), 5_000)
        }
    }

    @Test
    fun aGroupInviteNotificationTappedOverTheListOpensTheInvite() {
        // Granted first so the notifier may post; single() below fails unless exactly one
        // notification is shown.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val creator = runBlocking { app.contactRepository.addManual("Ola", "127.0.0.1", 9191).getOrThrow() }
        launch().use { scenario ->
            awaitNode()
            runBlocking { app.groupRepository.receiveInvite("group-2", "Team", "creator-fingerprint", creator) }
            app.messageNotifier.notifyGroupInvite("group-2", "Team", "Ola")
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            // The tap reaches the running activity as a new intent (single top).
            val tap = shadowOf(shown.contentIntent).savedIntent
            // As on a device, frames go on while the group is being looked up.
            compose.mainClock.autoAdvance = false
            // Delivers the notification's saved intent to the running activity instead of
            // launching a new one.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
            // With autoAdvance off, this advances exactly 1000 ms of frames; autoAdvance is then
            // restored so the wait below can progress.
            compose.mainClock.advanceTimeBy(1_000)
            compose.mainClock.autoAdvance = true
            compose.waitUntilExactlyOneExists(hasText(app.getString(R.string.group_invite_title)), 5_000)
        }
    }

    // Native graphics, so that text takes its real width.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aVideoCallOverlayShowsEndCallAtTheDefaultScreenSize() {
        // Both are needed for a video call to start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // startPeer also moves this app off the default port if it is still on it, so the two apps
        // don't share one.
        val peer = startPeer()
        try {
            // The peer adds this app first; the block then returns this app's contact id for the
            // peer, which is used for the launch.
            val id = runBlocking {
                peer.addContactFor(app)
                app.addContactFor(peer)
            }
            launch { putExtra(MainActivity.EXTRA_CONTACT_ID, id) }.use {
                awaitNode(R.string.chat_video_call).performClick()
                // Up to 30 s for the call to reach the peer and ring there.
                compose.waitUntil(30_000) { peer.voiceCallManager.state.value.phase == CallPhase.INCOMING_RINGING }
                peer.voiceCallManager.acceptIncoming()
                // The Tor path's video call, the one with the most controls.
                compose.waitUntil(30_000) {
                    // Both conditions must hold: the call is ACTIVE and its media goes over the
                    // Tor TCP path.
                    app.voiceCallManager.state.value.run { phase == CallPhase.ACTIVE && mediaPath == CallMediaPath.TOR_TCP }
                }
                // assertIsDisplayed fails if End call lies outside the visible screen at
                // Robolectric's default size.
                compose.onNode(hasText(app.getString(R.string.chat_end_call))).assertIsDisplayed().performClick()
                compose.waitUntil(30_000) { app.voiceCallManager.state.value.phase != CallPhase.ACTIVE }
            }
        } finally {
            // Runs even when an assertion fails, so the peer's server and scope don't outlive the
            // test.
            stopPeer(peer)
        }
    }

    @Test
    fun settingsOpensAndBackReturnsToTheList() {
        launch().use {
            awaitNode()
            compose.onNode(described(R.string.settings)).performClick()
            compose.waitUntilExactlyOneExists(hasText(app.getString(R.string.settings_title)), 5_000)
            // Back from settings should pop only the settings screen.
            compose.onNode(described(R.string.back)).performClick()
            compose.waitUntilDoesNotExist(hasText(app.getString(R.string.settings_title)), 5_000)
            awaitNode()
        }
    }

    @Test
    fun aStopUndoneWithinTheBackgroundDelayLeavesTheAppCountedOnce() {
        launch().use { scenario ->
            assertTrue(app.isAppInForeground())
            // CREATED means the activity is stopped; it is resumed again before the background
            // delay runs out.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            scenario.moveToState(Lifecycle.State.CREATED)
            // Idles the main looper for 3 s of Robolectric time, so any pending background delay
            // expires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // If the stop undone in time had been counted a second time, the app would still
            // report foreground here.
            assertFalse(app.isAppInForeground())
        }
    }
}
