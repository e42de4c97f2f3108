/*
 * Immutable snapshot of a call's media counters, video settings and transport state.
 */
package com.beldalor.call

/**
 * Every field has a default, so an empty constructor gives zeroed counters stamped with the
 * current wall-clock time. copy() keeps the old stamp unless a new one is passed.
 */
data class CallConnectionStats(
    val mediaPathLabel: String = "—",
    val audioRxFrames: Int = 0,
    val audioDecodeFails: Int = 0,
    val videoTxFrames: Int = 0,
    val videoRxFrames: Int = 0,
    val lastVideoTxBytes: Int = 0,
    val lastVideoRxBytes: Int = 0,
    val videoTxResolution: String? = null,
    val videoRxResolution: String? = null,
    val jitterBuffered: Int = 0,
    val transportConnected: Boolean = false,
    val videoEnabled: Boolean = false,
    val videoQualityLabel: String? = null,
    val targetFps: Int = 0,
    val updatedAtMs: Long = System.currentTimeMillis()
)
