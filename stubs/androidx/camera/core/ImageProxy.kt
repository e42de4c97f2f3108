/*
 * Stand-in for CameraX's androidx.camera.core.ImageProxy and ImageInfo (camera-core): one
 * RGBA_8888 frame of the picture camera in a single plane, upright (rotation 0). Only the members
 * the app calls.
 */
package androidx.camera.core

import android.graphics.PixelFormat
import java.nio.ByteBuffer

class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    rgba: ByteBuffer,
    private val onClose: () -> Unit,
) : AutoCloseable {
    val format: Int = PixelFormat.RGBA_8888
    val planes: Array<PlaneProxy> = arrayOf(PlaneProxy(rgba, width * 4, 4))
    val imageInfo: ImageInfo = ImageInfo(0)

    override fun close() {
        onClose()
    }

    class PlaneProxy internal constructor(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)
}

class ImageInfo internal constructor(val rotationDegrees: Int)
