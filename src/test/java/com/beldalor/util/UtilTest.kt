/*
 * Checks the app's helpers one at a time under Robolectric: QR generation, hash comparison, image
 * compression, voice recording and the saved language. Each test makes its own input and reads the
 * output back with an independent reader: ZXing for the QR bitmap, BitmapFactory bounds for the
 * compressed image, raw bytes for the WAV header.
 */
package com.beldalor.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import com.beldalor.data.SettingsRepository
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: these classes need only a Context, not the whole app with its network.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UtilTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun qrBitmapDecodesBackToItsText() {
        // The percent escapes and spaces must survive the round trip unchanged, since the decoded
        // text is compared whole.
        val text = "beldalor://contact?v=1&name=Ala&pubkey=AAECAwQ%3D&fp=3A%200F"
        val bitmap = QrCodeGenerator.generate(text)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // getPixels yields ARGB ints, the form RGBLuminanceSource takes; HybridBinarizer then
        // turns it into black and white modules.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun fileHashFlagsAChangedByte() {
        val data = ByteArray(4096) { it.toByte() }
        val announced = FileHashUtil.sha256(data)
        // copyOf makes a separate array with the same bytes, so a match must compare digest
        // contents, not identity.
        assertTrue(FileHashUtil.matches(announced, FileHashUtil.sha256(data.copyOf())))
        // One byte raised by one in 4096 is enough to change the digest.
        data[1234] = (data[1234] + 1).toByte()
        assertFalse(FileHashUtil.matches(announced, FileHashUtil.sha256(data)))
        // A sender that announced no hash is accepted.
        assertTrue(FileHashUtil.matches(null, FileHashUtil.sha256(data)))
    }

    @Test
    fun imageCompressorKeepsSmallImagesAndShrinksLargeOnes() {
        val small = writePng("small.png", 200, 150)
        // assertSame: a small image comes back as the very same File, not a copy.
        assertSame(small, ImageCompressor.compressIfNeeded(small, "image/png"))

        val large = writePng("large.png", 2400, 1800)
        // Only pictures are touched, whatever their size.
        assertSame(large, ImageCompressor.compressIfNeeded(large, "application/octet-stream"))
        val compressed = ImageCompressor.compressIfNeeded(large, "image/png")
        assertNotSame(large, compressed)
        assertTrue(compressed.length() < large.length())
        val head = compressed.readBytes().copyOf(2)
        // FF D8 is the JPEG start-of-image marker, so the PNG was re-encoded as JPEG.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), head)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(compressed.absolutePath, bounds)
        // 2400 x 1800 has its longer side brought down to 1600.
        assertEquals(1600, maxOf(bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun voiceRecorderLeavesANonEmptyWavRecording() {
        val file = File(context.filesDir, "voice.${VoiceRecorder.preferredExtension()}")
        val recorder = VoiceRecorder(context, file)
        recorder.start()
        Thread.sleep(300)
        val durationMs = recorder.stop()
        // 300 ms of sleep, with slack for timing on either side.
        assertTrue(durationMs in 200..2000)
        val bytes = file.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        // 16 kHz mono 16-bit: 32 bytes per millisecond after the 44-byte header.
        assertEquals(44 + durationMs * 32, bytes.size.toLong())
        recorder.discard()
        // discard deletes the recording file.
        assertFalse(file.exists())
    }

    @Test
    fun languageChosenInSettingsIsApplied() {
        // With nothing saved yet, the language read back is "en".
        assertEquals("en", LocaleHelper.readSavedLanguage(context))
        SettingsRepository(context).setAppLanguage("pl")
        val language = LocaleHelper.readSavedLanguage(context)
        // The wrapped context's first configured locale is the saved language.
        assertEquals("pl", LocaleHelper.wrap(context, language).resources.configuration.locales[0].language)
    }

    private fun writePng(name: String, width: Int, height: Int): File {
        // A fixed seed gives the same pixels every run; random opaque noise keeps the PNG large,
        // so the JPEG comes out smaller.
        val random = Random(7)
        val pixels = IntArray(width * height) { 0xFF000000.toInt() or random.nextInt(0x1000000) }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        return File(context.filesDir, name).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
