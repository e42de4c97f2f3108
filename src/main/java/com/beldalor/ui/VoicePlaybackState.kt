/*
 * Holds which voice message is playing, with its path, progress and duration.
 */
package com.beldalor.ui

data class VoicePlaybackState(
    val messageId: Long? = null,
    val path: String? = null,
    val isPlaying: Boolean = false,
    val progress: Float = 0f,
    val durationMs: Int = 0,
)
