package com.beldalor.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File

/**
 * Shrinks pictures before they are sent: a large or heavy image is re-encoded as a smaller JPEG
 * next to the original. It reads and writes files, so callers run it off the main thread.
 */
object ImageCompressor {
    private const val MAX_DIMENSION = 1600
    private const val MAX_UNCOMPRESSED_BYTES = 500L * 1024
    private const val JPEG_QUALITY = 80

    /**
     * Returns [file] itself when nothing needs compressing (not a still image, already small, or
     * unreadable), otherwise a new, smaller JPEG file.
     */
    fun compressIfNeeded(file: File, mimeType: String): File {
        // GIFs would lose their animation.
        if (!mimeType.startsWith("image/") || mimeType == "image/gif") return file
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        if (longest <= 0) return file
        if (longest <= MAX_DIMENSION && file.length() <= MAX_UNCOMPRESSED_BYTES) return file

        // Decode at the largest power-of-two reduction that still keeps MAX_DIMENSION.
        var sample = 1
        while (longest / (sample * 2) >= MAX_DIMENSION) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return file
        val scale = minOf(1f, MAX_DIMENSION.toFloat() / maxOf(decoded.width, decoded.height))
        // Re-encoding drops EXIF, so the camera's rotation is applied to the pixels instead.
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(exifRotation(file))
        }
        val output = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)

        val target = File(file.parentFile, "${file.nameWithoutExtension}_compressed.jpg")
        target.outputStream().use { output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        if (output !== decoded) output.recycle()
        decoded.recycle()
        // A result that is not smaller gains nothing, so the original is kept.
        if (target.length() == 0L || target.length() >= file.length()) {
            target.delete()
            return file
        }
        return target
    }

    private fun exifRotation(file: File): Float =
        when (
            runCatching {
                ExifInterface(file.absolutePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
}
