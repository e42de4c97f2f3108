/*
 * Single activity that hosts the Compose navigation graph for contacts, chats, groups, settings
 * and QR scanning, and turns launch intents into navigation and window flags. Intents are read in
 * onCreate on a fresh start and in onNewIntent, and each handled extra is removed so a later read
 * does not act on it again. Contact and group ids land in Compose state that LaunchedEffects
 * consume and clear. onStart and onStop report foreground and background to the application,
 * guarded by countedInForeground; in debug builds the background report waits 3 seconds and a
 * return in that time cancels it.
 */
package com.beldalor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.beldalor.ui.ChatScreen
import com.beldalor.ui.ContactEditScreen
import com.beldalor.ui.ContactsScreen
import com.beldalor.ui.ContactsViewModel
import com.beldalor.ui.GlobalVoiceCallOverlay
import com.beldalor.ui.GroupChatScreen
import com.beldalor.ui.GroupEditScreen
import com.beldalor.ui.GroupInviteScreen
import com.beldalor.ui.BeldaLorTheme
import com.beldalor.ui.QrScannerScreen
import com.beldalor.ui.SettingsScreen
import com.beldalor.util.LocaleHelper
import com.beldalor.util.MeshLog

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(base: Context) {
        // The saved language is applied to the base context before any resources are resolved, so
        // every screen of this activity uses it.
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.readSavedLanguage(base)))
    }

    private val app get() = application as BeldaLorApp

    /**
     * Background report posted by onStop in debug builds, kept so onStart can cancel it if the
     * user comes back within the delay.
     */
    private var pendingBackground: Runnable? = null
    /**
     * Bound to the main looper, so the delayed report runs on the same thread as the lifecycle
     * callbacks that read and change this state.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** True from onAppForeground until the app is told of the background again. */
    private var countedInForeground = false

    override fun onStart() {
        super.onStart()
        // Cancels a background report still waiting, so leaving and returning within 3 seconds
        // never reaches onAppBackground.
        pendingBackground?.let { mainHandler.removeCallbacks(it) }
        pendingBackground = null
        // A stop that never told the app (a call, an automation hold, a quick return) leaves this
        // activity counted, so it is not counted twice.
        if (!countedInForeground) app.onAppForeground()
        countedInForeground = true
    }

    override fun onStop() {
        // While a call is active nothing is reported and the activity stays counted. In a debug
        // build with an automation hold it also stays counted; otherwise debug delays the report
        // and release reports at once.
        if (!app.isCallActive()) {
            if (BuildConfig.DEBUG && !app.isAutomationHoldActive()) {
                // Уход в фон: освобождаем mesh не сразу, а с задержкой
                pendingBackground?.let { mainHandler.removeCallbacks(it) }
                pendingBackground = Runnable {
                    pendingBackground = null
                    countedInForeground = false
                    app.onAppBackground()
                }
                // The property was assigned just above, so it is non-null here. Example: a debug
                // build stopped and restarted after 1 second finds the runnable removed and
                // countedInForeground still true, so neither app callback runs.
                mainHandler.postDelayed(pendingBackground!!, 3_000)
            } else if (!BuildConfig.DEBUG) {
                countedInForeground = false
                app.onAppBackground()
            }
        }
        super.onStop()
    }

    override fun onPause() {
        // Show-when-locked and turn-screen-on set by an automation wake therefore last only until
        // the activity pauses.
        if (BuildConfig.DEBUG) clearAutomationWindowFlags()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this delivery rather than the
        // launch one.
        setIntent(intent)
        if (BuildConfig.DEBUG) {
            handleAutomationWakeIntent(intent)
            handleDebugSendIntent(intent)
        }
        // Only non-null values overwrite the pending ids, so an intent without them leaves a
        // navigation still waiting untouched.
        readPendingChatContact(intent)?.let { pendingChatContactId = it }
        readPendingGroupId(intent)?.let { pendingGroupId = it }
        handleIncomingCallIntent(intent)
    }

    /**
     * Backed by Compose state so the LaunchedEffect keyed on each value restarts when it is set.
     */
    internal var pendingChatContactId: Long? by mutableStateOf(null)
    internal var pendingGroupId: String? by mutableStateOf(null)

    companion object {
        const val EXTRA_INCOMING_CALL = "com.beldalor.extra.INCOMING_CALL"
        const val EXTRA_AUTOMATION_WAKE = "com.beldalor.extra.AUTOMATION_WAKE"
        const val EXTRA_CONTACT_ID = "com.beldalor.extra.CONTACT_ID"
        const val EXTRA_GROUP_ID = "com.beldalor.extra.GROUP_ID"
        const val EXTRA_DEBUG_SEND_FILE = "com.beldalor.extra.DEBUG_SEND_FILE"

        /** Открыть приложение поверх экрана для входящего звонка (в т.ч. с фона/lock screen). */
        fun launchForIncomingCall(context: Context, contactId: Long) {
            // NEW_TASK lets a non-activity context start this activity; CLEAR_TOP with SINGLE_TOP
            // hands the intent to a running instance through onNewIntent instead of stacking a new
            // one. The contact id also opens that contact's chat.
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(EXTRA_CONTACT_ID, contactId)
                putExtra(EXTRA_INCOMING_CALL, true)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skipped on restore, so a re-created activity does not act again on its launch intent.
        if (savedInstanceState == null) {
            if (BuildConfig.DEBUG) {
                // Debug send runs before readPendingChatContact removes the contact id, so one
                // intent can both schedule a send and open that chat.
                handleAutomationWakeIntent(intent)
                handleDebugSendIntent(intent)
            }
            pendingChatContactId = readPendingChatContact(intent)
            pendingGroupId = readPendingGroupId(intent)
            handleIncomingCallIntent(intent)
        }

        enableEdgeToEdge()
        setContent {
            val theme by app.themeMode.collectAsState()
            BeldaLorTheme(theme) {
                val nav = rememberNavController()

                // Clears the id before navigating so the same id can be set again later. popUpTo
                // keeps contacts as the root: pending id 42 becomes chat/42 with only the list
                // behind it.
                LaunchedEffect(pendingChatContactId) {
                    val id = pendingChatContactId ?: return@LaunchedEffect
                    pendingChatContactId = null
                    nav.navigate("chat/$id") {
                        popUpTo("contacts") { inclusive = false }
                    }
                }

                LaunchedEffect(pendingGroupId) {
                    val id = pendingGroupId ?: return@LaunchedEffect
                    val group = app.groupRepository.getGroup(id)
                    // A group not found still goes to group_chat; a found group needing an answer
                    // from the local fingerprint opens the invite screen first.
                    val destination = when {
                        group == null -> "group_chat/$id"
                        app.groupRepository.needsInviteResponse(
                            group,
                            app.identityManager.fingerprint
                        ) -> "group_invite/$id"
                        else -> "group_chat/$id"
                    }
                    // Cleared after the lookup, since the key's change cancels this effect at its
                    // next suspension; clearing lets the same id open it again later.
                    pendingGroupId = null
                    nav.navigate(destination) {
                        popUpTo("contacts") { inclusive = false }
                    }
                }

                // Box holds the NavHost and the call overlay so the overlay can draw above
                // whatever screen is shown.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    NavHost(navController = nav, startDestination = "contacts") {
                        composable("contacts") {
                            ContactsScreen(
                                onOpenChat = { id -> nav.navigate("chat/$id") },
                                onOpenGroupChat = { id -> nav.navigate("group_chat/$id") },
                                onOpenGroupInvite = { id -> nav.navigate("group_invite/$id") },
                                onNavigateEdit = { id -> nav.navigate("contact/$id") },
                                onNavigateSettings = { nav.navigate("settings") },
                                onNavigateQrScan = { nav.navigate("qr_scan") },
                            )
                        }
                        composable("qr_scan") {
                            // The ViewModel is scoped to the contacts back-stack entry, so the
                            // scanned code reaches the same instance the list shows after the pop.
                            val contactsEntry = nav.getBackStackEntry("contacts")
                            val contactsVm: ContactsViewModel = viewModel(viewModelStoreOwner = contactsEntry)
                            QrScannerScreen(
                                onScanned = { code ->
                                    contactsVm.onQrScanned(code)
                                    nav.popBackStack()
                                },
                                onBack = { nav.popBackStack() },
                            )
                        }
                        composable(
                            "contact/{contactId}",
                            arguments = listOf(navArgument("contactId") { type = NavType.LongType }),
                        ) {
                            ContactEditScreen(
                                onBack = { nav.popBackStack() },
                                // Back to the list, past the deleted contact's chat when it
                                // was opened from there.
                                onChanged = { nav.popBackStack("contacts", inclusive = false) },
                            )
                        }
                        composable(
                            "chat/{contactId}",
                            arguments = listOf(navArgument("contactId") { type = NavType.LongType }),
                        ) {
                            ChatScreen(
                                onBack = { nav.popBackStack() },
                                onOpenContact = { id -> nav.navigate("contact/$id") },
                            )
                        }
                        composable(
                            "group_chat/{groupId}",
                            arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
                        ) {
                            GroupChatScreen(
                                onBack = { nav.popBackStack() },
                                onEdit = { id -> nav.navigate("group_edit/$id") },
                            )
                        }
                        composable(
                            "group_edit/{groupId}",
                            arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
                        ) {
                            GroupEditScreen(
                                onBack = { nav.popBackStack() },
                                onChanged = { nav.popBackStack("contacts", inclusive = false) },
                            )
                        }
                        // The id is read from the route arguments because it is needed to build
                        // the accept route; without it nothing is shown.
                        composable(
                            "group_invite/{groupId}",
                            arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
                        ) { entry ->
                            val groupId = entry.arguments?.getString("groupId") ?: return@composable
                            GroupInviteScreen(
                                onBack = { nav.popBackStack() },
                                onAccepted = {
                                    nav.navigate("group_chat/$groupId") {
                                        // The invite screen is removed as the chat opens, so back
                                        // from the chat skips the already answered invite.
                                        popUpTo("group_invite/$groupId") { inclusive = true }
                                    }
                                },
                                onDeclined = { nav.popBackStack("contacts", inclusive = false) },
                            )
                        }
                        composable("settings") {
                            SettingsScreen(onBack = { nav.popBackStack() })
                        }
                    }
                    // Declared after the NavHost, so it is drawn on top of every destination.
                    GlobalVoiceCallOverlay(app = app)
                }
            }
        }
    }

    private fun handleAutomationWakeIntent(intent: Intent?) {
        // Only an explicit true acts; the extra is removed so a repeated read of the same intent
        // does not wake again.
        if (intent?.getBooleanExtra(EXTRA_AUTOMATION_WAKE, false) != true) return
        intent.removeExtra(EXTRA_AUTOMATION_WAKE)
        // Below API 27 no window flags are set and only the application is woken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        app.wakeForAutomation()
    }

    private fun clearAutomationWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        // FLAG_KEEP_SCREEN_ON is cleared as well, on every API level.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun handleDebugSendIntent(intent: Intent?) {
        val path = intent?.getStringExtra(EXTRA_DEBUG_SEND_FILE) ?: return
        // Ids of 0 or less are rejected; the file extra is then left in place and nothing is
        // scheduled.
        val contactId = intent.getLongExtra(EXTRA_CONTACT_ID, -1L)
        if (contactId <= 0L) {
            MeshLog.w("DEBUG_SEND: intent missing contact id")
            return
        }
        MeshLog.i("DEBUG_SEND: intent contact=$contactId path=$path")
        app.scheduleDebugFileSend(contactId, path)
        // Removed only after a send was scheduled.
        intent.removeExtra(EXTRA_DEBUG_SEND_FILE)
    }

    private fun handleIncomingCallIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_INCOMING_CALL, false) != true) return
        // API 27 and later use the activity methods; older versions fall back to the deprecated
        // window flags with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Removed so a later read of the same intent does not set the flags again.
        intent.removeExtra(EXTRA_INCOMING_CALL)
    }

    /** Сбрасывает flags показа поверх lock screen, выставленные для входящего звонка. */
    fun clearIncomingCallWindowFlags() {
        // Undoes handleIncomingCallIntent with the same API split, so each level clears the
        // mechanism that set it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    private fun readPendingChatContact(intent: Intent?): Long? {
        // A missing extra or a missing intent both yield -1, so either counts as absent. Example:
        // an extra of 0 returns null and the extra stays on the intent.
        val id = intent?.getLongExtra(EXTRA_CONTACT_ID, -1L) ?: -1L
        if (id <= 0L) return null
        // Removed after a valid read, so the next read of this intent returns null and the chat is
        // not opened twice.
        intent?.removeExtra(EXTRA_CONTACT_ID)
        return id
    }

    private fun readPendingGroupId(intent: Intent?): String? {
        // Blank or missing ids count as absent; only a non-blank id is returned and then removed
        // from the intent.
        val id = intent?.getStringExtra(EXTRA_GROUP_ID)?.takeIf { it.isNotBlank() } ?: return null
        intent?.removeExtra(EXTRA_GROUP_ID)
        return id
    }
}
