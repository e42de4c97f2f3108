/*
 * Holds the start time of the voice recording in progress, in milliseconds.
 */
package com.beldalor.ui

data class VoiceRecordingState(
    val startedAtMs: Long,
)
