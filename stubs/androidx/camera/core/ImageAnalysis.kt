/*
 * Stand-in for CameraX's androidx.camera.core.ImageAnalysis (camera-core). While bound and
 * streaming, it decodes the camera's picture once, scaled to the target resolution, and hands it
 * to the analyzer as RGBA_8888 ImageProxy frames at a camera's rate (30 per second) on the
 * analyzer's executor. Like STRATEGY_KEEP_ONLY_LATEST, no new frame is made while the analyzer
 * still holds one (until it calls close()). Only RGBA output; only the members the app calls.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor(private val resolution: Size?) : UseCase() {
    var targetRotation: Int = Surface.ROTATION_0

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null
    private var camera: ScheduledExecutorService? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    override fun startStreaming(picture: File) {
        stopStreaming()
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bytes = picture.readBytes()
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalStateException("Camera picture cannot be read: $picture")
        val frame = resolution?.let { Bitmap.createScaledBitmap(decoded, it.width, it.height, true) } ?: decoded
        val rgba = ByteArray(frame.width * frame.height * 4)
        frame.copyPixelsToBuffer(ByteBuffer.wrap(rgba))
        val width = frame.width
        val height = frame.height
        camera = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay({ deliver(width, height, rgba) }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
    }

    override fun stopStreaming() {
        camera?.shutdownNow()
        camera = null
        frameOpen.set(false)
    }

    private fun deliver(width: Int, height: Int, rgba: ByteArray) {
        val (executor, target) = analyzer ?: return
        if (!frameOpen.compareAndSet(false, true)) return
        val image = ImageProxy(width, height, ByteBuffer.wrap(rgba)) { frameOpen.set(false) }
        executor.execute { target.analyze(image) }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var resolution: Size? = null
        private var rotation = Surface.ROTATION_0

        fun setTargetResolution(resolution: Size): Builder = apply { this.resolution = resolution }

        fun setTargetRotation(rotation: Int): Builder = apply { this.rotation = rotation }

        fun setOutputImageFormat(format: Int): Builder = this

        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis(resolution).also { it.targetRotation = rotation }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
        private const val FRAME_INTERVAL_MS = 33L
    }
}
