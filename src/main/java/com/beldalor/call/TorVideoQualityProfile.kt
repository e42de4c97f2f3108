/*
 * Each profile fixes capture size, frame interval and starting JPEG quality for Tor video. A
 * stored key maps back to its profile, and a null or unknown key falls back to LOW; next() toggles
 * between the two profiles.
 */
package com.beldalor.call

import android.content.Context
import com.beldalor.R

/**
 * User-selectable quality for Tor video calls (affects JPEG size & send rate).
 */
enum class TorVideoQualityProfile(
    val storageKey: String,
    val width: Int,
    val height: Int,
    val frameIntervalMs: Long,
    val jpegQualityStart: Int
) {
    LOW(
        storageKey = "low",
        width = 320,
        height = 240,
        frameIntervalMs = 250L,
        jpegQualityStart = 45
    ),
    MEDIUM(
        storageKey = "medium",
        width = 480,
        height = 360,
        frameIntervalMs = 200L,
        jpegQualityStart = 30
    );

    fun label(context: Context): String = when (this) {
        LOW -> context.getString(R.string.tor_video_quality_low)
        MEDIUM -> context.getString(R.string.tor_video_quality_medium)
    }

    fun next(): TorVideoQualityProfile =
        when (this) {
            LOW -> MEDIUM
            MEDIUM -> LOW
        }

    /**
     * Integer division: LOW gives 1000 / 250 = 4, MEDIUM gives 1000 / 200 = 5. Intervals above
     * 1000 ms are raised to 1.
     */
    val fpsApprox: Int get() = (1000 / frameIntervalMs.toInt()).coerceAtLeast(1)

    companion object {
        fun fromKey(key: String?): TorVideoQualityProfile =
            entries.find { it.storageKey == key } ?: LOW
    }
}
