/*
 * Rings for an incoming call by switching the audio mode to ringtone and looping the default
 * ringtone, or the notification sound if no ringtone is set, through a MediaPlayer. If no sound
 * URI exists, player setup throws, or the player reports an error, it falls back to a coroutine
 * that plays generated tones until stopped. The running flag makes repeated start or stop calls do
 * nothing and also ends the tone loop. stop restores the audio mode that start saved.
 */
package com.beldalor.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import com.beldalor.util.MeshLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Plays the system ringtone for an incoming call, falling back to generated tones. */
class IncomingCallRinger(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null
    private var toneJob: Job? = null
    /**
     * Checked by the tone loop and the player error callback, so neither starts sound again after
     * stop has cleared it.
     */
    private var running = false
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL

    fun start() {
        if (running) return
        running = true
        previousAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_RINGTONE
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (uri == null) {
                startToneFallback()
                return
            }
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(appContext, uri)
                isLooping = true
                // Returning true marks the error as handled. Release and fallback are posted to
                // Main, and the fallback starts only if stop has not run in the meantime.
                setOnErrorListener { _, what, extra ->
                    MeshLog.w("Incoming ringtone error what=$what extra=$extra")
                    scope.launch(Dispatchers.Main) {
                        releasePlayer()
                        if (running) startToneFallback()
                    }
                    true
                }
                prepare()
                start()
            }
            MeshLog.i("Incoming call ringtone started")
        } catch (e: Exception) {
            MeshLog.e("Incoming ringtone failed, using tone fallback", e)
            releasePlayer()
            startToneFallback()
        }
    }

    fun stop() {
        if (!running) return
        running = false
        toneJob?.cancel()
        toneJob = null
        releasePlayer()
        audioManager.mode = previousAudioMode
        MeshLog.i("Incoming call ringtone stopped")
    }

    /**
     * Cancelling the earlier job first leaves only one tone loop playing. Each three-second cycle
     * plays two one-second tones back to back, then one second of silence.
     */
    private fun startToneFallback() {
        toneJob?.cancel()
        toneJob = scope.launch(Dispatchers.IO) {
            val tone = ToneGenerator(AudioManager.STREAM_RING, TONE_VOLUME)
            try {
                while (isActive && running) {
                    tone.startTone(93, 1000)
                    delay(1000)
                    if (!isActive || !running) break
                    tone.startTone(86, 1000)
                    delay(2000)
                }
            } catch (e: Exception) {
                MeshLog.e("Incoming tone fallback failed", e)
            } finally {
                // Runs on cancel, on error and on a normal exit, so the ToneGenerator is released
                // in every case.
                tone.release()
            }
        }
        MeshLog.i("Incoming call tone fallback started")
    }

    private fun releasePlayer() {
        // Stop and release are wrapped separately so a failing stop does not skip release, and
        // player is cleared either way.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
    }

    companion object {
        private const val TONE_VOLUME = 85
    }
}
