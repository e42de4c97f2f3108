/*
 * Captures camera frames with CameraX and turns each one into a JPEG of at most 24576 bytes, sized
 * and paced by a quality profile, then hands it to a callback. start and applyQualityProfile both
 * go through restartCapture. That method stops the previous session, then on the main thread
 * creates an always-resumed lifecycle owner, a Preview drawing into an offscreen surface and an
 * RGBA ImageAnalysis, binds them and starts an orientation listener that keeps targetRotation
 * current. Each analyzed frame is throttled, converted according to its pixel format, rotated,
 * scaled to the profile size matched to the frame's orientation, and recompressed at falling
 * quality until it fits. internalStop clears state at once and unbinds and releases surfaces later
 * on the main thread.
 */
package com.beldalor.call

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.SensorManager
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.beldalor.util.MeshLog

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one capture session at a time; its fields are reset by internalStop and rebuilt by
 * restartCapture.
 */
class TorVideoCapture(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Both the analyzer and the preview surface callback run on this executor, so all frame
     * conversion happens on the main thread.
     */
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)

    /**
     * Read by analyzeFrame on every frame and replaced only in restartCapture; it stays LOW until
     * a caller passes another profile.
     */
    @Volatile
    private var qualityProfile: TorVideoQualityProfile = TorVideoQualityProfile.LOW

    /**
     * Set by encodeBitmap while a frame is being encoded and passed to the callback; the initial
     * values are LOW's size with no orientation swap.
     */
    @Volatile
    private var lastEncodedWidth = qualityProfile.width

    @Volatile
    private var lastEncodedHeight = qualityProfile.height

    /**
     * Seeded from the display in restartCapture and updated by the orientation listener;
     * targetDimensions reads it to choose portrait or landscape sizes.
     */
    @Volatile
    private var targetRotation: Int = Surface.ROTATION_0

    /**
     * Lens preference read by cameraSelector; start and stop reset it to front, and
     * applyQualityProfile keeps it.
     */
    @Volatile
    private var useFrontCamera = true

    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var orientationListener: OrientationEventListener? = null
    /**
     * The SurfaceTexture and its Surface give Preview a render target without any view; both are
     * released in internalStop's main-thread block.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var dummySurface: Surface? = null
    /**
     * Assigned inside the setup coroutine, and applyQualityProfile treats a non-null value as a
     * running session.
     */
    private var lifecycleOwner: CaptureLifecycleOwner? = null
    /**
     * Receives the JPEG bytes, encoded width, encoded height and capture time in milliseconds.
     */
    private var frameCallback: ((ByteArray, Int, Int, Long) -> Unit)? = null
    /**
     * Only delivered frames update this, so after a rejected frame the next one is tried without
     * waiting.
     */
    private var lastFrameAtMs = 0L
    /**
     * These counters only thin out logging and are reset on every stop.
     */
    private val framesSent = AtomicInteger(0)
    private val framesRejected = AtomicInteger(0)

    fun currentProfile(): TorVideoQualityProfile = qualityProfile

    /** Starts capture, resetting the selection to the front camera. */
    fun start(
        profile: TorVideoQualityProfile = qualityProfile,
        onFrame: (ByteArray, Int, Int, Long) -> Unit,
    ) {
        // preserveCamera = false makes internalStop reset the lens to front.
        restartCapture(profile, onFrame, preserveCamera = false)
    }

    /**
     * Restarts capture with a new quality profile, keeping the current camera.
     * Does nothing if the profile is unchanged while capture is running.
     */
    fun applyQualityProfile(
        profile: TorVideoQualityProfile,
        onFrame: (ByteArray, Int, Int, Long) -> Unit,
    ) {
        // With the same profile on a running session the call returns early, and a different
        // onFrame is not installed.
        if (profile == qualityProfile && lifecycleOwner != null) return
        restartCapture(profile, onFrame, preserveCamera = true)
    }

    private fun restartCapture(
        profile: TorVideoQualityProfile,
        onFrame: (ByteArray, Int, Int, Long) -> Unit,
        preserveCamera: Boolean,
    ) {
        // Captured before internalStop so that the lens choice can be restored when preserveCamera
        // is true.
        val keepFront = useFrontCamera
        qualityProfile = profile
        internalStop(resetCamera = !preserveCamera)
        // Must come after internalStop, which sets frameCallback to null.
        frameCallback = onFrame
        if (preserveCamera) useFrontCamera = keepFront

        scope.launch {
            // Any setup failure is logged and swallowed, which leaves capture stopped.
            try {
                withContext(Dispatchers.Main) {
                    targetRotation = readDisplayRotation()
                    val owner = CaptureLifecycleOwner()
                    lifecycleOwner = owner
                    // get() blocks the main thread until the provider future completes.
                    val provider = ProcessCameraProvider.getInstance(context).get()
                    cameraProvider = provider
                    // setupUseCases must run first, because bindCameraUseCases returns silently
                    // while preview or imageAnalysis is null.
                    setupUseCases(provider, owner, profile)
                    bindCameraUseCases(provider, owner)
                    startOrientationListener()
                    MeshLog.i(
                        "TorVideoCapture: restarted ${profile.label(context)} " +
                            "${profile.width}x${profile.height} ~${profile.fpsApprox}fps camera=${cameraLabel()}",
                    )
                }
            } catch (e: Throwable) {
                MeshLog.e("TorVideoCapture: restart failed", e)
            }
        }
    }

    /** Toggles between the front and back camera. */
    fun switchCamera(onSwitched: ((Boolean) -> Unit)? = null) {
        // Does nothing before a session exists; onSwitched gets the requested lens even if
        // cameraSelector falls back to the other one.
        scope.launch(Dispatchers.Main) {
            try {
                val provider = cameraProvider ?: return@launch
                val owner = lifecycleOwner ?: return@launch
                // Flipped before rebinding so that cameraSelector sees the new preference.
                useFrontCamera = !useFrontCamera
                bindCameraUseCases(provider, owner)
                MeshLog.i("TorVideoCapture: switched to ${cameraLabel()}")
                onSwitched?.invoke(useFrontCamera)
            } catch (e: Throwable) {
                MeshLog.e("TorVideoCapture: switch failed", e)
            }
        }
    }

    fun isFrontCamera(): Boolean = useFrontCamera

    private fun setupUseCases(
        provider: ProcessCameraProvider,
        owner: LifecycleOwner,
        profile: TorVideoQualityProfile,
    ) {
        // Preview draws into a texture sized to the profile that is never displayed.
        preview =
            Preview.Builder()
                .setTargetResolution(Size(profile.width, profile.height))
                .setTargetRotation(targetRotation)
                .build()
        val texture =
            SurfaceTexture(0).apply {
                setDefaultBufferSize(profile.width, profile.height)
            }
        surfaceTexture = texture
        val surface = Surface(texture)
        dummySurface = surface
        // Every request gets the same Surface; the empty result callback leaves its release to
        // internalStop.
        preview?.setSurfaceProvider { request: SurfaceRequest ->
            request.provideSurface(surface, mainExecutor) {}
        }

        // RGBA output sends most frames down the rgbaToJpeg path; KEEP_ONLY_LATEST drops frames
        // that arrive while the analyzer is busy.
        imageAnalysis =
            ImageAnalysis.Builder()
                .setTargetResolution(Size(profile.width, profile.height))
                .setTargetRotation(targetRotation)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
        imageAnalysis?.setAnalyzer(mainExecutor, ::analyzeFrame)
        provider.unbindAll()
    }

    private fun bindCameraUseCases(provider: ProcessCameraProvider, owner: LifecycleOwner) {
        val prev = preview ?: return
        val analysis = imageAnalysis ?: return
        val selector = cameraSelector(provider)
        // Unbinding first makes a camera switch replace the bound use cases instead of adding to
        // them.
        provider.unbindAll()
        provider.bindToLifecycle(owner, selector, prev, analysis)
    }

    /**
     * Example: front requested on a device with only a back camera returns the back selector; with
     * neither available the preferred selector is returned and bindToLifecycle fails, and callers
     * catch and log that.
     */
    private fun cameraSelector(provider: ProcessCameraProvider): CameraSelector {
        val preferred =
            if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        if (provider.hasCamera(preferred)) return preferred
        val fallback =
            if (useFrontCamera) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
        return if (provider.hasCamera(fallback)) fallback else preferred
    }

    private fun cameraLabel(): String = if (useFrontCamera) "front" else "back"

    private fun startOrientationListener() {
        // Disabling the previous listener keeps restarts from stacking listeners.
        orientationListener?.disable()
        val listener =
            object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
                override fun onOrientationChanged(orientation: Int) {
                    if (orientation == ORIENTATION_UNKNOWN) return
                    val rotation = orientationToSurfaceRotation(orientation)
                    // Use cases are updated only when the device crosses into another quadrant.
                    if (rotation == targetRotation) return
                    targetRotation = rotation
                    preview?.targetRotation = rotation
                    imageAnalysis?.targetRotation = rotation
                }
            }
        // If the sensor cannot report orientation, no listener is kept and targetRotation stays at
        // the display rotation.
        if (listener.canDetectOrientation()) {
            listener.enable()
            orientationListener = listener
        }
    }

    /**
     * Uses 90-degree bands centred on each right angle, mapped the opposite way: 90 gives
     * ROTATION_270, 180 gives ROTATION_180, 270 gives ROTATION_90, and 0–44 or 315–359 give
     * ROTATION_0.
     */
    private fun orientationToSurfaceRotation(orientation: Int): Int =
        when {
            orientation in 45..134 -> Surface.ROTATION_270
            orientation in 135..224 -> Surface.ROTATION_180
            orientation in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }

    /**
     * Read once per restart; later changes come only from the orientation listener.
     */
    private fun readDisplayRotation(): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        return wm.defaultDisplay.rotation
    }

    private fun analyzeFrame(image: ImageProxy) {
        val profile = qualityProfile
        val now = System.currentTimeMillis()
        // Example: with frameIntervalMs 500 and the last frame sent at 1000, a frame at 1300 is
        // closed unused and one at 1500 is processed.
        if (now - lastFrameAtMs < profile.frameIntervalMs) {
            image.close()
            return
        }
        val jpeg = imageProxyToJpeg(image, profile)
        // Width and height are read before close, since the proxy must not be used after it is
        // closed.
        val frameW = image.width
        val frameH = image.height
        image.close()
        if (jpeg == null) {
            logRejected("decode failed ${frameW}x$frameH")
            return
        }
        // Frames over this byte limit are never passed to the callback.
        if (jpeg.size > 24576) {
            logRejected("too large ${jpeg.size} B from ${frameW}x$frameH")
            return
        }
        lastFrameAtMs = now
        val n = framesSent.incrementAndGet()
        // Logs frames 1 and 2, then every 20th.
        if (n <= 2 || n % 20 == 0) {
            MeshLog.i(
                "TorVideoCapture: frame #$n ${jpeg.size} B ${profile.label(context)} " +
                    "${cameraLabel()} rot=$targetRotation",
            )
        }
        // The size passed here was written by encodeBitmap while converting this same frame.
        frameCallback?.invoke(jpeg, lastEncodedWidth, lastEncodedHeight, now)
    }

    private fun logRejected(reason: String) {
        val n = framesRejected.incrementAndGet()
        // Logs the first three rejections, then every 30th.
        if (n <= 3 || n % 30 == 0) {
            MeshLog.w("TorVideoCapture: rejected frame #$n ($reason)")
        }
    }

    /**
     * Chooses a converter by format; the fallback branch tries RGBA first and then YUV, which
     * itself needs three planes.
     */
    private fun imageProxyToJpeg(image: ImageProxy, profile: TorVideoQualityProfile): ByteArray? {
        return when (image.format) {
            ImageFormat.JPEG -> extractJpegBytes(image, profile)
            ImageFormat.YUV_420_888 -> yuvToJpeg(image, profile)
            else -> rgbaToJpeg(image, profile) ?: yuvToJpeg(image, profile)
        }
    }

    private fun extractJpegBytes(image: ImageProxy, profile: TorVideoQualityProfile): ByteArray? {
        val plane = image.planes.firstOrNull() ?: return null
        val buffer = plane.buffer ?: return null
        buffer.rewind()
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        // Bytes before the first FF D8 start marker are dropped; with no marker, a non-empty
        // buffer is decoded as it is.
        val start = findJpegSoi(bytes)
        val jpegBytes =
            when {
                start < 0 -> bytes.takeIf { it.isNotEmpty() }
                start == 0 -> bytes
                else -> bytes.copyOfRange(start, bytes.size)
            } ?: return null

        // Decoding and re-encoding lets rotation, scaling and the size limit apply to JPEG input
        // too.
        val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size) ?: return null
        return try {
            encodeOrientedBitmap(bitmap, image.imageInfo.rotationDegrees, profile)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Returns the index of the first FF D8 pair, or -1, including for arrays shorter than two
     * bytes.
     */
    private fun findJpegSoi(bytes: ByteArray): Int {
        for (i in 0 until bytes.size - 1) {
            if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0xD8.toByte()) return i
        }
        return -1
    }

    private fun rgbaToJpeg(image: ImageProxy, profile: TorVideoQualityProfile): ByteArray? {
        if (image.planes.isEmpty()) return null
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return null
        val buffer = image.planes[0].buffer
        buffer.rewind()
        // Needs four bytes per pixel; for example, 320x240 requires at least 307200 bytes.
        if (buffer.remaining() < w * h * 4) return null
        val pixels = packRows(buffer, w, h, image.planes[0].rowStride) ?: return null
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        return try {
            bitmap.copyPixelsFromBuffer(pixels)
            encodeOrientedBitmap(bitmap, image.imageInfo.rotationDegrees, profile)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * copyPixelsFromBuffer expects tightly packed rows, so this strips padding. Example: w = 320
     * gives rowBytes 1280; with rowStride 1344 each row is copied without its 64 padding bytes.
     * The last row only needs rowBytes, and an already packed buffer is returned unchanged.
     */
    private fun packRows(buffer: ByteBuffer, w: Int, h: Int, rowStride: Int): ByteBuffer? {
        val rowBytes = w * 4
        if (rowStride == rowBytes) return buffer
        if (rowStride < rowBytes || buffer.remaining() < rowStride * (h - 1) + rowBytes) return null
        val packed = ByteArray(rowBytes * h)
        for (row in 0 until h) {
            // The positions are absolute from zero, which relies on the earlier rewind.
            buffer.position(row * rowStride)
            buffer.get(packed, row * rowBytes, rowBytes)
        }
        return ByteBuffer.wrap(packed)
    }

    /**
     * Converts YUV to NV21, compresses that at the start quality, and decodes it again so that
     * rotation and size control share the bitmap path.
     */
    private fun yuvToJpeg(image: ImageProxy, profile: TorVideoQualityProfile): ByteArray? {
        if (image.planes.size < 3) return null
        val w = image.width
        val h = image.height
        val nv21 = yuv420ToNv21(image) ?: return null
        val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
        val out = ByteArrayOutputStream()
        if (!yuv.compressToJpeg(Rect(0, 0, w, h), profile.jpegQualityStart, out)) return null
        val jpegBytes = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size) ?: return null
        return try {
            encodeOrientedBitmap(bitmap, image.imageInfo.rotationDegrees, profile)
        } finally {
            bitmap.recycle()
        }
    }

    private fun encodeOrientedBitmap(
        bitmap: Bitmap,
        rotationDegrees: Int,
        profile: TorVideoQualityProfile,
    ): ByteArray? {
        val oriented = applyRotation(bitmap, rotationDegrees)
        return try {
            encodeBitmap(oriented, profile)
        } finally {
            // Only a new bitmap made by rotation is recycled here; callers recycle the input
            // bitmap.
            if (oriented !== bitmap) oriented.recycle()
        }
    }

    private fun applyRotation(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
        if (rotationDegrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        // For 90 or 270 degrees the matrix swaps the resulting width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * NV21 is the full Y plane followed by interleaved V,U pairs at half resolution in each
     * direction. Example: 320x240 gives 76800 Y bytes plus 160x120 pairs, which is 38400 bytes.
     */
    private fun yuv420ToNv21(image: ImageProxy): ByteArray? {
        val w = image.width
        val h = image.height
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val nv21 = ByteArray(w * h + w * h / 2)
        copyPlane(yPlane, w, h, nv21, 0)
        val chromaHeight = h / 2
        val chromaWidth = w / 2
        var offset = w * h
        for (row in 0 until chromaHeight) {
            for (col in 0 until chromaWidth) {
                val vIndex = row * vPlane.rowStride + col * vPlane.pixelStride
                val uIndex = row * uPlane.rowStride + col * uPlane.pixelStride
                // A chroma index past the buffer capacity yields null instead of an exception.
                if (vIndex >= vPlane.buffer.capacity() || uIndex >= uPlane.buffer.capacity()) return null
                nv21[offset++] = vPlane.buffer[vIndex]
                nv21[offset++] = uPlane.buffer[uIndex]
            }
        }
        return nv21
    }

    private fun copyPlane(
        plane: ImageProxy.PlaneProxy,
        width: Int,
        height: Int,
        out: ByteArray,
        offset: Int,
    ) {
        val buffer = plane.buffer
        buffer.rewind()
        var pos = offset
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        for (row in 0 until height) {
            var inputOffset = row * rowStride
            for (col in 0 until width) {
                // Uses absolute reads, so the buffer position never moves.
                out[pos++] = buffer[inputOffset]
                inputOffset += pixelStride
            }
        }
    }

    /**
     * Example: a 320x240 profile with ROTATION_0 gives 320x240, but a portrait 480x640 bitmap
     * flips that to 240x320. The size is recorded before encoding, even when encoding then fails.
     */
    private fun encodeBitmap(bitmap: Bitmap, profile: TorVideoQualityProfile): ByteArray? {
        val (profileW, profileH) = targetDimensions(profile)
        val (targetW, targetH) =
            if ((bitmap.height > bitmap.width) == (profileH > profileW)) profileW to profileH else profileH to profileW
        lastEncodedWidth = targetW
        lastEncodedHeight = targetH
        val scaled = scaleToTarget(bitmap, targetW, targetH)
        return try {
            encodeJpegUnderLimit(scaled, 24576, profile)
        } finally {
            if (scaled !== bitmap) scaled.recycle()
        }
    }

    /**
     * ROTATION_90 and ROTATION_270 swap the profile's width and height.
     */
    private fun targetDimensions(profile: TorVideoQualityProfile): Pair<Int, Int> {
        val portrait =
            targetRotation == Surface.ROTATION_90 || targetRotation == Surface.ROTATION_270
        return if (portrait) profile.height to profile.width else profile.width to profile.height
    }

    private fun scaleToTarget(bitmap: Bitmap, targetW: Int, targetH: Int): Bitmap {
        // Stretches to the exact target size without keeping the aspect ratio.
        if (bitmap.width == targetW && bitmap.height == targetH) return bitmap
        return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
    }

    private fun encodeJpegUnderLimit(
        bitmap: Bitmap,
        maxBytes: Int,
        profile: TorVideoQualityProfile,
    ): ByteArray? {
        // Example: a start of 50 tries 50, 45, …, 20 (seven tries) and returns null if all of them
        // are too big. A start below the floor makes no attempt at all.
        var quality = profile.jpegQualityStart
        val minQ = if (profile == TorVideoQualityProfile.MEDIUM) 15 else 20
        while (quality >= minQ) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            if (bytes.size <= maxBytes) return bytes
            quality -= 5
        }
        return null
    }

    fun stop() {
        internalStop(resetCamera = true)
    }

    /**
     * Fields are cleared at once so that switchCamera and later frames see no session; CameraX
     * unbinding and surface release are deferred to the main thread.
     */
    private fun internalStop(resetCamera: Boolean) {
        orientationListener?.disable()
        orientationListener = null
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        preview = null
        cameraProvider = null
        frameCallback = null
        framesSent.set(0)
        framesRejected.set(0)
        lastFrameAtMs = 0L
        if (resetCamera) useFrontCamera = true

        scope.launch(Dispatchers.Main) {
            try {
                // get() blocks the main thread; an unbind failure does not stop the releases
                // below.
                ProcessCameraProvider.getInstance(context).get().unbindAll()
            } catch (e: Throwable) {
                // Unbind failures are ignored; resources below are released regardless.
            }
            // Surfaces are released only after unbindAll, so the camera is no longer bound to
            // them.
            dummySurface?.release()
            dummySurface = null
            surfaceTexture?.release()
            surfaceTexture = null
            lifecycleOwner?.markDestroyed()
            lifecycleOwner = null
        }
    }

    /**
     * Created already resumed, so bindToLifecycle starts the camera at once; the session ends only
     * when markDestroyed is called.
     */
    private class CaptureLifecycleOwner : LifecycleOwner {
        private val registry = LifecycleRegistry(this)

        init {
            // LifecycleRegistry moves state one step at a time, so these events must come in this
            // order.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        override val lifecycle: Lifecycle get() = registry

        /**
         * Reaching DESTROYED makes CameraX close the use cases bound to this owner.
         */
        fun markDestroyed() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }
}
