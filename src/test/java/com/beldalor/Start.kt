package com.beldalor

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldalor.data.SettingsRepository
import com.beldalor.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The start (README, "Start"), not a test: Robolectric, the app's Android host here, starts the app
 * the way a device does (the manifest's Application, then the launcher activity through its
 * launcher intent, resumed), saves what it shows as a PNG and keeps it running for a while. Its
 * name matches none of surefire's test patterns, so `mvn test` leaves it out; the start selects it.
 *
 * Settings (system properties): `start.port`, the TCP port, stored in the app's settings before it
 * starts; `start.seconds` (60); `start.screenshot` (target/screens/start-<port>.png).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Start.Host::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    /** The host's part before the app's onCreate: its Keystore, and the port a user set. */
    @Implements(Instrumentation::class)
    class Host : ShadowInstrumentation() {
        @Implementation
        fun callApplicationOnCreate(app: Application) {
            AndroidKeyStoreProvider.install()
            System.getProperty("start.port")?.let { port ->
                SettingsRepository(app).run { save(getNickname(), port.toInt()) }
            }
            app.onCreate()
        }
    }

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        runFor(Duration.ofSeconds(1))
        val port = SettingsRepository(app).getTcpPort()
        val file = File(System.getProperty("start.screenshot") ?: "target/screens/start-$port.png")
        screenshot(activity, file)
        println("Start: TCP port $port, screenshot in ${file.absolutePath}")
        runFor(Duration.ofSeconds(System.getProperty("start.seconds", "60").toLong()))
    }

    /** Runs the main looper's tasks as real time passes; the app's own threads run meanwhile. */
    private fun runFor(time: Duration) {
        val end = System.nanoTime() + time.toNanos()
        while (System.nanoTime() < end) {
            Thread.sleep(STEP.toMillis())
            shadowOf(Looper.getMainLooper()).idleFor(STEP)
        }
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        val STEP: Duration = Duration.ofMillis(100)
    }
}
