/*
 * Runs TorVideoCapture against a still picture named by a system property and checks the frames it
 * hands to its callback. Each frame must be a JPEG whose decoded size matches the reported size
 * and fits the LOW profile's bounds, and frames must come no faster than the profile's interval.
 * The capture runs on the main dispatcher, so the test drives Robolectric's main looper by hand.
 * It does this until two frames arrive or ten seconds pass, then stops the capture and idles the
 * looper once more.
 */
package com.beldalor.call

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// A plain Application: these classes need only a Context, not the whole app with its network.
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TorVideoCaptureTest {
    /**
     * One callback call as recorded, so the frames can be checked after the capture has stopped.
     */
    private class Frame(val jpeg: ByteArray, val width: Int, val height: Int, val capturedAtMs: Long)

    @After
    fun removeCameraPicture() {
        /**
         * The property is process-wide; clearing it keeps later tests from reading this test's
         * picture path.
         */
        System.clearProperty("beldalor.camera.image")
    }

    @Test
    fun deliversJpegFramesWithinTheProfileFromTheCameraPicture() {
        val picture = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        // An opaque gradient: red rises with x from 0 to 213 (639 / 3), green rises with y from 0
        // to 239 (479 / 2), and blue stays at 0x80.
        val pixels = IntArray(640 * 480) { 0xFF000000.toInt() or ((it % 640) / 3 shl 16) or ((it / 640) / 2 shl 8) or 0x80 }
        val bitmap = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888)
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("beldalor.camera.image", picture.path)

        val profile = TorVideoQualityProfile.LOW
        val frames = CopyOnWriteArrayList<Frame>()
        val capture = TorVideoCapture(RuntimeEnvironment.getApplication(), CoroutineScope(SupervisorJob() + Dispatchers.Main))
        capture.start(profile) { jpeg, w, h, at -> frames += Frame(jpeg, w, h, at) }
        val deadline = System.currentTimeMillis() + 10_000
        // Two frames are needed to measure the gap between capture times.
        while (frames.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        capture.stop()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue("frames: ${frames.size}", frames.size >= 2)
        val first = frames[0]
        val decoded = BitmapFactory.decodeByteArray(first.jpeg, 0, first.jpeg.size)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), first.jpeg[0])
        assertEquals(0xD8.toByte(), first.jpeg[1])
        assertEquals(first.width to first.height, decoded.width to decoded.height)
        assertTrue(first.width <= profile.width && first.height <= profile.height && first.jpeg.size <= 24576)
        // Capture times must be at least one profile interval apart, however often the loop above
        // idles the looper.
        assertTrue(frames[1].capturedAtMs - first.capturedAtMs >= profile.frameIntervalMs)
    }
}
