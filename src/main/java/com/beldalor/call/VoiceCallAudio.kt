/*
 * Runs the audio side of a two-way voice call. It captures 16 kHz mono 16-bit PCM from the
 * microphone and hands it to a callback in 640-byte frames, and it plays received frames through a
 * streaming AudioTrack. prepareForCall takes audio focus, a wake lock, communication mode, volume
 * and speaker routing under audioLock. startCapture and startPlayback each tear down any earlier
 * recorder or track before building a new one, and stop reverses all of it. Incoming frames and
 * route changes are posted to one HandlerThread, so they run one at a time in posting order. Many
 * choices branch on isTabletDevice, including buffer size, queue cap, write style and automatic
 * track rebuilds.
 */
package com.beldalor.call

import android.content.Context
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.telephony.TelephonyManager

import com.beldalor.util.MeshLog

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Mikrofon + głośnik do rozmowy głosowej.
 * Tryb głośnomówiący domyślnie.
 */
class VoiceCallAudio(
    context: Context,
    private val scope: CoroutineScope
) {
    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Playback reads this on the looper thread without taking audioLock, while stopPlaybackLocked
     * detaches it with getAndSet, so a task sees either the live track or null.
     */
    private val audioTrackRef = AtomicReference<AudioTrack?>(null)
    /**
     * Written by setSpeakerEnabled on the caller's thread and by applySpeakerRoute on the looper,
     * and read by the focus listener, hence volatile.
     */
    @Volatile
    private var speakerOn = true
    /**
     * Counts frames posted to playHandler that have not run yet; playFrame drops new frames once
     * it reaches maxQueuedPlayFrames, which bounds how much delay can pile up.
     */
    private val queuedPlayFrames = AtomicInteger(0)
    /**
     * Consecutive failed frame writes; any successful write and every stopPlaybackLocked reset it
     * to zero.
     */
    private val playbackWriteFailures = AtomicInteger(0)
    /**
     * Cleared before the track is torn down, so frame tasks still queued on the looper return
     * without writing.
     */
    @Volatile
    private var playbackRunning = false
    @Volatile
    private var lastPlaybackRecoveryMs = 0L
    /**
     * Guards recorder, capture job, track creation and teardown, and call routing setup and
     * release.
     */
    private val audioLock = Any()

    /**
     * Started at construction and quit only by release; both handlers below share its looper.
     */
    private val playThread = HandlerThread("BeldaLorAudioPlay").apply { start() }
    private val playHandler = Handler(playThread.looper)
    /**
     * A second Handler on the same looper, so route tasks interleave in order with frame writes;
     * stop clears each handler's messages separately.
     */
    private val routeHandler = Handler(playThread.looper)
    /**
     * Set only by requestCallAudioFocus and kept so releaseCallAudioFocus can abandon the same
     * request object.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var legacyAudioFocusGranted = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var audioRecord: AudioRecord? = null
    private var captureJob: Job? = null

    /**
     * Any earlier focus request is abandoned before a new one is made, so calling this twice does
     * not leave two requests registered. Mode switches to communication before volume and route
     * are adjusted, and the log records the resulting voice-call volume and speakerphone flag.
     */
    fun prepareForCall(speakerOn: Boolean = defaultSpeakerForDevice()) {
        synchronized(audioLock) {
            releaseCallAudioFocus()
            requestCallAudioFocus()
            acquireCallWakeLock()
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            ensureAudibleVolume()
            applySpeakerRoute(speakerOn)
            MeshLog.i(
                "VoiceCallAudio: speaker=$speakerOn tablet=${isTabletDevice()} " +
                    "swDp=${appContext.resources.configuration.smallestScreenWidthDp} " +
                    "streamVol=${audioManager.getStreamVolume(voiceStreamType())}/" +
                    "${audioManager.getStreamMaxVolume(voiceStreamType())} " +
                    "speakerphone=${audioManager.isSpeakerphoneOn}"
            )
        }
    }

    /** Domyślnie głośnik. */
    fun defaultSpeakerForDevice(): Boolean = true

    /**
     * Returns true at the first match: a build characteristics property containing "tablet" (read
     * by reflection; empty on any failure), smallest width of at least 600 dp, a LARGE or XLARGE
     * screen layout, or a telephony service reporting no phone radio. For example, a 411 dp phone
     * with a GSM radio passes every check and gets false. It is called on per-frame paths, so the
     * reflection repeats each time.
     */
    fun isTabletDevice(): Boolean {
        val characteristics = try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            method.invoke(null, "ro.build.characteristics", "") as String
        } catch (_: Exception) {
            ""
        }
        if (characteristics.contains("tablet")) {
            return true
        }
        if (appContext.resources.configuration.smallestScreenWidthDp >= 600) {
            return true
        }
        if (appContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
            Configuration.SCREENLAYOUT_SIZE_LARGE
        ) {
            return true
        }
        val telephony = appContext.getSystemService(TelephonyManager::class.java)
        // A missing TelephonyManager yields false, while a device reporting PHONE_TYPE_NONE is
        // treated as a tablet.
        return telephony != null && telephony.phoneType == TelephonyManager.PHONE_TYPE_NONE
    }

    /**
     * speakerOn changes at once, so isSpeakerEnabled reflects the request immediately. The actual
     * route change runs on the looper after frames already queued. Afterwards tablets get their
     * volume raised again and a track that stopped playing is restarted.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        speakerOn = enabled
        routeHandler.post {
            applySpeakerRoute(enabled)
            if (isTabletDevice()) {
                ensureAudibleVolume()
            }
            resumePlaybackIfNeeded("speaker-route")
        }
    }

    fun isSpeakerEnabled(): Boolean = speakerOn

    private fun voiceStreamType(): Int = AudioManager.STREAM_VOICE_CALL

    /**
     * Only raises, never lowers: the target is 85 percent of max, rounded down, and at least 1.
     * For example, max 7 gives 5.95, so the target is 5; a current level of 3 is raised to 5,
     * while 6 is left alone. Max 1 gives 0, which is coerced to 1. Flags 0 change the level
     * without showing volume UI.
     */
    private fun ensureAudibleVolume() {
        val streamType = voiceStreamType()
        val max = audioManager.getStreamMaxVolume(streamType)
        if (max <= 0) {
            return
        }
        // A max of zero or less was already rejected above, so the target is always a valid level.
        val target = (max * 0.85f).toInt().coerceAtLeast(1)
        val current = audioManager.getStreamVolume(streamType)
        if (current < target) {
            audioManager.setStreamVolume(
                streamType,
                target,
                0
            )
        }
        if (isTabletDevice()) {
            val voiceCallMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            if (voiceCallMax > 0) {
                val voiceTarget = (voiceCallMax * 0.85f).toInt().coerceAtLeast(1)
                val voiceCurrent = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                if (voiceCurrent < voiceTarget) {
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_VOICE_CALL,
                        voiceTarget,
                        0
                    )
                }
            }
        }
    }

    private fun playbackAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * The choice is recorded first, then tablets take their own path. On other devices the legacy
     * speakerphone flag is set on every API level. On Android 12 and later, enabling also selects
     * the built-in speaker among communication devices (logging a refusal) and sets the flag
     * again. Disabling clears any chosen device. If no built-in speaker is listed, only the legacy
     * flag applies.
     */
    private fun applySpeakerRoute(enabled: Boolean) {
        speakerOn = enabled
        if (isTabletDevice()) {
            applyTabletSpeakerRoute(enabled)
            return
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (enabled) {
                val speaker = audioManager.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                if (speaker != null) {
                    val ok = audioManager.setCommunicationDevice(speaker)
                    if (!ok) {
                        MeshLog.w("VoiceCallAudio: setCommunicationDevice(SPEAKER) failed")
                    }
                }
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
            } else {
                audioManager.clearCommunicationDevice()
            }
        }
    }

    /**
     * Unlike the phone path, disabling actively selects the built-in earpiece when one is listed.
     * setCommunicationDevice always returns a Boolean, so the elvis fallback to
     * clearCommunicationDevice runs only when no earpiece exists. The log shows the selected
     * device type number, "none" or "legacy".
     */
    private fun applyTabletSpeakerRoute(enabled: Boolean) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            if (enabled) {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { audioManager.setCommunicationDevice(it) }
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
            } else {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    ?.let { audioManager.setCommunicationDevice(it) }
                    ?: audioManager.clearCommunicationDevice()
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
        }
        val comm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.type?.toString() ?: "none"
        } else {
            "legacy"
        }
        MeshLog.i("VoiceCallAudio: tablet speakerphone=$enabled comm=$comm playback=VOICE_COMM")
    }

    /**
     * Requests lasting focus with voice-communication attributes and accepts a delayed grant.
     * Losing focus is only logged; playback keeps running. Any gain posts to the looper: it
     * restores communication mode, reapplies the route from the current speakerOn, raises the
     * volume and restarts the track if it is not playing.
     */
    private fun requestCallAudioFocus() {
        val focusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    MeshLog.w("VoiceCallAudio: utracono audio focus ($change)")
                }
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                    routeHandler.post {
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        applySpeakerRoute(speakerOn)
                        ensureAudibleVolume()
                        resumePlaybackIfNeeded("audio-focus")
                        MeshLog.i("VoiceCallAudio: audio focus przywrócony, speaker=$speakerOn")
                    }
                }
            }
        }
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(focusChangeListener)
            .build()
        audioFocusRequest = request
        audioManager.requestAudioFocus(request)
    }

    private fun releaseCallAudioFocus() {
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        audioFocusRequest = null
    }

    /**
     * Any earlier lock is released first, so repeated prepareForCall holds at most one. The
     * partial lock keeps the CPU running with the screen off, and the timed acquire lets the
     * system drop it after one hour even if stop never runs.
     */
    private fun acquireCallWakeLock() {
        releaseCallWakeLock()
        val powerManager = appContext.getSystemService(PowerManager::class.java) ?: return
        @Suppress("DEPRECATION")
        val lock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "BeldaLor:VoiceCall"
        )
        lock.acquire(CALL_WAKE_LOCK_MS)
        wakeLock = lock
    }

    /**
     * isHeld is checked because releasing a lock that is no longer held, for example after its
     * timeout, throws. Other exceptions are ignored, and the field is cleared either way.
     */
    private fun releaseCallWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    /**
     * Undoes prepareForCall: device choice, speakerphone flag, communication mode, focus and wake
     * lock. The volume raised by ensureAudibleVolume is left as it is.
     */
    private fun releaseCallRouting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
        releaseCallAudioFocus()
        releaseCallWakeLock()
    }

    /**
     * Throws IllegalStateException when the recorder cannot initialise. Frames are delivered on a
     * Dispatchers.IO thread, not the caller's.
     */
    fun startCapture(onFrame: (ByteArray) -> Unit) {
        synchronized(audioLock) {
            startCaptureLocked(onFrame)
        }
    }

    private fun startCaptureLocked(onFrame: (ByteArray) -> Unit) {
        stopCaptureLocked()
        // getMinBufferSize returns a negative error code for unsupported formats, and maxOf then
        // falls back to 1280 bytes, two capture frames.
        val minBuffer = maxOf(
            AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ),
            1280
        )
        val format = AudioFormat.Builder()
            .setSampleRate(16000)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        val recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(format)
            .setBufferSizeInBytes(minBuffer)
            .build()
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException("AudioRecord init failed")
        }
        audioRecord = recorder
        recorder.startRecording()
        captureJob = scope.launch(Dispatchers.IO) {
            // 640 bytes hold 320 16-bit samples, which at 16000 samples per second is 20 ms of
            // audio.
            val buffer = ByteArray(640)
            while (isActive) {
                val read = recorder.read(buffer, 0, buffer.size)
                if (read > 0) {
                    // Full reads pass the same reused array every time, so onFrame must consume or
                    // copy it before returning. Short reads get a trimmed copy, and zero or error
                    // results are skipped until the job is cancelled.
                    onFrame(if (read == buffer.size) buffer else buffer.copyOf(read))
                }
            }
        }
    }

    fun startPlayback() {
        synchronized(audioLock) {
            startPlaybackLocked()
        }
    }

    /**
     * The buffer is at least 640 times minFrames bytes. On tablets that is 32 frames, 20480 bytes
     * or 640 ms; on phones 4 frames, 2560 bytes or 80 ms. A larger platform minimum wins.
     * Low-latency mode is requested only off tablets. playbackRunning turns true only after play,
     * so a failed build leaves it false.
     */
    private fun startPlaybackLocked() {
        stopPlaybackLocked()
        val min = AudioTrack.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val minFrames = if (isTabletDevice()) 32 else 4
        val bufferSize = maxOf(min, 640 * minFrames)
        val builder = AudioTrack.Builder()
            .setAudioAttributes(playbackAttributes())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(16000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
        if (!isTabletDevice()) {
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }
        val track = builder.build()
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            throw IllegalStateException("AudioTrack init failed")
        }
        track.setVolume(1f)
        audioTrackRef.set(track)
        track.play()
        playbackRunning = true
        MeshLog.i(
            "VoiceCallAudio: playback started state=${track.playState} buffer=$bufferSize tablet=${isTabletDevice()}"
        )
    }

    /**
     * Frames arriving while the queue is at its cap (3, or 8 on tablets) are dropped, not
     * buffered. The data is copied because callers such as the capture loop reuse their array. The
     * posted task decrements the counter first and clamps at zero, since stop resets it while a
     * task may still be running.
     */
    fun playFrame(data: ByteArray) {
        val max = maxQueuedPlayFrames()
        if (queuedPlayFrames.get() >= max) {
            return
        }
        queuedPlayFrames.incrementAndGet()
        val copy = data.copyOf()
        playHandler.post {
            queuedPlayFrames.updateAndGet { if (it > 0) it - 1 else 0 }
            // With no track, or after playback stops, the frame is discarded.
            val track = audioTrackRef.get() ?: return@post
            if (!playbackRunning) {
                return@post
            }
            try {
                var offset = 0
                while (offset < copy.size) {
                    // Keeps writing until the whole frame is in. A non-positive result counts as a
                    // failure and abandons the rest of that frame.
                    val written = writeFrame(track, copy, offset, copy.size - offset)
                    if (written <= 0) {
                        val fails = playbackWriteFailures.incrementAndGet()
                        // Logs the first three failures, then every 20th (20, 40, and so on), to
                        // limit log volume.
                        if (fails <= 3 || fails % 20 == 0) {
                            MeshLog.w(
                                "VoiceCallAudio: write returned $written state=${track.playState} fails=$fails tablet=${isTabletDevice()}"
                            )
                        }
                        // Needs 12 consecutive failed writes, since any success resets the count,
                        // and applies only on tablets, subject to the cooldown.
                        if (fails >= TABLET_RECOVERY_FAIL_THRESHOLD && isTabletDevice()) {
                            recoverPlaybackTrackDebounced("write-fail")
                        }
                        break
                    }
                    playbackWriteFailures.set(0)
                    offset += written
                }
            } catch (e: Exception) {
                MeshLog.e("AudioTrack write failed", e)
                if (isTabletDevice()) {
                    recoverPlaybackTrackDebounced("write-exception")
                }
            }
        }
    }

    /**
     * At most one rebuild every 2.5 s. The timestamp updates before the attempt, so a failed
     * rebuild still starts the cooldown. For example, after a rebuild at t=1000, a request at
     * t=3000 is skipped and one at t=3600 proceeds.
     */
    private fun recoverPlaybackTrackDebounced(reason: String) {
        val now = System.currentTimeMillis()
        if (now - lastPlaybackRecoveryMs < TABLET_RECOVERY_COOLDOWN_MS) {
            return
        }
        lastPlaybackRecoveryMs = now
        recoverPlaybackTrack(reason)
    }

    /**
     * Skips the rebuild if playback was stopped meanwhile. If the rebuild throws, playbackRunning
     * stays false and the track null, so later frames are dropped until startPlayback runs again.
     */
    private fun recoverPlaybackTrack(reason: String) {
        synchronized(audioLock) {
            if (!playbackRunning) {
                return
            }
            MeshLog.i("VoiceCallAudio: odtwarzanie recovery ($reason) tablet=${isTabletDevice()}")
            try {
                stopPlaybackLocked()
                startPlaybackLocked()
            } catch (e: Exception) {
                MeshLog.e("VoiceCallAudio: recovery failed", e)
            }
        }
    }

    fun stopCapture() {
        synchronized(audioLock) {
            stopCaptureLocked()
        }
    }

    /**
     * Cancels the read loop, then stops and releases the recorder, ignoring exceptions; with
     * nothing running every step acts on null.
     */
    private fun stopCaptureLocked() {
        captureJob?.cancel()
        captureJob = null
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (_: Exception) {
        }
        audioRecord = null
    }

    fun stopPlayback() {
        synchronized(audioLock) {
            stopPlaybackLocked()
        }
    }

    /**
     * The flag is cleared and the track detached before teardown, so looper tasks see no track.
     * pause and flush discard buffered audio, so stop ends output at once instead of draining what
     * was written.
     */
    private fun stopPlaybackLocked() {
        playbackRunning = false
        playbackWriteFailures.set(0)
        val track = audioTrackRef.getAndSet(null)
        try {
            track?.pause()
            track?.flush()
            track?.stop()
            track?.release()
        } catch (_: Exception) {
        }
    }

    /**
     * Resources are released under the lock, then pending frame and route tasks are removed and
     * the queue count reset. A task already running may still finish. The looper stays alive, so
     * prepareForCall can be used again.
     */
    fun stop() {
        synchronized(audioLock) {
            stopCaptureLocked()
            stopPlaybackLocked()
            releaseCallRouting()
        }
        playHandler.removeCallbacksAndMessages(null)
        routeHandler.removeCallbacksAndMessages(null)
        queuedPlayFrames.set(0)
    }

    /**
     * Runs on the looper after the route or focus task that posted it. It restarts an existing
     * track that is not playing and re-enables writes; if no track exists, it does nothing.
     */
    private fun resumePlaybackIfNeeded(reason: String) {
        playHandler.post {
            val track = audioTrackRef.get() ?: return@post
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                return@post
            }
            try {
                track.play()
                playbackRunning = true
                MeshLog.i("VoiceCallAudio: playback resumed ($reason) state=${track.playState}")
            } catch (e: Exception) {
                MeshLog.e("VoiceCallAudio: playback resume failed ($reason)", e)
            }
        }
    }

    /**
     * Phones use a blocking write. Tablets write without blocking; each zero result costs a 2 ms
     * sleep, with six in total per call whatever the progress. An error code is returned at once,
     * and otherwise the bytes written so far are returned. For example, 320 bytes followed by six
     * zeros returns 320, and the caller calls again from the new offset.
     */
    private fun writeFrame(
        track: AudioTrack,
        buffer: ByteArray,
        offset: Int,
        size: Int
    ): Int {
        if (!isTabletDevice()) {
            return track.write(buffer, offset, size, AudioTrack.WRITE_BLOCKING)
        }
        var written = 0
        var retries = 0
        while (written < size && retries < 6) {
            val chunk = track.write(buffer, offset + written, size - written, AudioTrack.WRITE_NON_BLOCKING)
            when {
                chunk > 0 -> written += chunk
                chunk == 0 -> {
                    Thread.sleep(2)
                    retries += 1
                }
                else -> return chunk
            }
        }
        // Zero when nothing was written, which playFrame counts as a failure.
        return if (written > 0) written else 0
    }

    private fun maxQueuedPlayFrames(): Int =
        if (isTabletDevice()) MAX_QUEUED_PLAY_FRAMES_TABLET else MAX_QUEUED_PLAY_FRAMES

    /**
     * After quitSafely both handlers lose their looper, so later frames and route changes on this
     * instance are not processed.
     */
    fun release() {
        stop()
        playThread.quitSafely()
    }

    companion object {
        private const val MAX_QUEUED_PLAY_FRAMES = 3
        private const val MAX_QUEUED_PLAY_FRAMES_TABLET = 8
        private const val TABLET_RECOVERY_FAIL_THRESHOLD = 12
        private const val TABLET_RECOVERY_COOLDOWN_MS = 2_500L
        /**
         * One hour, 3,600,000 ms.
         */
        private const val CALL_WAKE_LOCK_MS = 60 * 60 * 1000L
    }
}
