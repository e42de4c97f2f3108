/*
 * Holds the file path and optional title that VideoPlayerDialog plays.
 */
package com.beldalor.ui

data class VideoPlayerPreview(val path: String, val title: String? = null)
