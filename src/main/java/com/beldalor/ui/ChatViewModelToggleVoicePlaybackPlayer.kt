/*
 * Returns a MediaPlayer set to the given path and prepared synchronously; the caller owns and must
 * release it.
 */
package com.beldalor.ui

import android.media.MediaPlayer

internal class ChatViewModelToggleVoicePlaybackPlayer(
    private val path: String,
) {
    suspend operator fun invoke(): MediaPlayer =
        MediaPlayer().apply {
            try {
                setDataSource(path)
                prepare()
            } catch (e: Throwable) {
                // Frees the player before rethrowing any failure.
                release()
                throw e
            }
        }
}
