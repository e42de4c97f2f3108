package com.beldalor.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldalor.BeldaLorApp
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import com.beldalor.util.LocaleHelper
import java.util.Locale
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Hosts one screen the way MainActivity does: the saved language applied in attachBaseContext and
 * the app's theme around the content, so a language switch recreates it in that language.
 */
class ScreenHostActivity : ComponentActivity() {
    // AndroidViewModelFactory.getInstance keeps the first test's Application for the whole JVM;
    // this factory takes the Application of this test from the creation extras.
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = SavedStateViewModelFactory()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.readSavedLanguage(base)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as BeldaLorApp
        setContent {
            val theme by app.themeMode.collectAsState()
            BeldaLorTheme(theme) { screen() }
        }
    }

    companion object {
        var screen: @Composable () -> Unit = {}
    }
}

/** Screens on the real view models and the app's own Application (BeldaLorApp from the manifest). */
abstract class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: BeldaLorApp get() = ApplicationProvider.getApplicationContext()

    private var scenario: ActivityScenario<ScreenHostActivity>? = null

    /** Shows [content] in the host; [extras] become the activity's default view-model arguments. */
    fun show(extras: Bundle? = null, content: @Composable () -> Unit) {
        // The host is a test class with no manifest entry.
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply {
                name = ScreenHostActivity::class.java.name
                packageName = app.packageName
            },
        )
        ScreenHostActivity.screen = content
        val intent = Intent(app, ScreenHostActivity::class.java)
        extras?.let(intent::putExtras)
        scenario = ActivityScenario.launch(intent)
    }

    fun field(label: String): SemanticsMatcher = hasText(label) and hasSetTextAction()

    /** Waits for [condition] while the main looper runs the view models' coroutines. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        condition()
    }

    fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun closeScreen() {
        scenario?.close()
        // The next test's app binds the same port.
        app.transport.stop()
        Locale.setDefault(Locale.US)
    }

    companion object {
        /** BeldaLorApp creates its identity in onCreate, before any @Before. */
        @JvmStatic
        @BeforeClass
        fun installKeyStore() {
            AndroidKeyStoreProvider.install()
        }
    }
}
