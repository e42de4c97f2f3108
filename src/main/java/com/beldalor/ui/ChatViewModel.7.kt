package com.beldalor.ui

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.util.AudioUtils
import com.beldalor.util.MeshLog
import com.beldalor.util.VoiceRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(application: Application, private val contactId: Long) : AndroidViewModel(application) {
    val app = application as BeldaLorApp
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    private val _voicePlayback = MutableStateFlow(VoicePlaybackState())

    private var mediaPlayer: MediaPlayer? = null
    private var voiceRecorder: VoiceRecorder? = null
    private var voiceMaxDurationJob: Job? = null

    companion object

    fun showImageGallery(paths: List<String>, initialIndex: Int = 0) {
        // An empty list is ignored because coerceIn(0, -1) would throw; an initialIndex of 5 with
        // three paths becomes 2.
        if (paths.isEmpty()) return
        _state.update {
            it.copy(
                imageGallery = ImageGalleryPreview(
                    paths = paths,
                    initialIndex = initialIndex.coerceIn(0, paths.lastIndex)
                )
            )
        }
    }

    fun dismissImageGallery() {
        _state.update { it.copy(imageGallery = null) }
    }

    fun showVideoPlayer(path: String, title: String? = null) {
        _state.update {
            it.copy(videoPlayer = VideoPlayerPreview(path = path, title = title))
        }
    }

    fun dismissVideoPlayer() {
        _state.update { it.copy(videoPlayer = null) }
    }

    fun startVoiceRecording() {
        // Only one recording at a time, and none while a finished draft awaits confirmation or
        // cancel.
        if (_state.value.voiceRecording != null ||
            voiceRecorder != null ||
            _state.value.pendingVoice != null
        ) {
            return
        }

        try {
            val outputFile = app.attachmentStorage.createVoiceOutput(
                contactId = contactId,
                extension = VoiceRecorder.preferredExtension()
            )
            val recorder = VoiceRecorder(getApplication(), outputFile)
            recorder.start()
            voiceRecorder = recorder
            _state.update { it.copy(voiceRecording = VoiceRecordingState(System.currentTimeMillis())) }
            // Stop and keep the recording automatically after two minutes.
            voiceMaxDurationJob = viewModelScope.launch {
                delay(120_000L)
                // Reaching the limit produces a pending draft like a manual stop does; nothing is
                // sent without confirmPendingVoice.
                stopVoiceRecording(send = true)
            }
        } catch (error: Exception) {
            MeshLog.e("startVoiceRecording failed", error)
            voiceRecorder?.discard()
            voiceRecorder = null
            _state.update { it.copy(voiceRecording = null) }
            showError(app.getString(R.string.error_start_recording))
        }
    }

    fun stopVoiceRecording(send: Boolean) {
        // Cancelled first so the timer cannot stop again after a manual stop.
        voiceMaxDurationJob?.cancel()
        voiceMaxDurationJob = null
        // The recording indicator is cleared even when no recorder is active, so a repeated stop
        // only resets the UI.
        _state.update { it.copy(voiceRecording = null) }
        val recorder = voiceRecorder ?: return
        // Cleared before stop() so a stop that throws does not leave a recorder behind that would
        // block the next startVoiceRecording.
        voiceRecorder = null

        val durationMs = try {
            recorder.stop()
        } catch (error: Exception) {
            MeshLog.e("stopVoiceRecording failed", error)
            recorder.discard()
            return
        }

        // Recordings shorter than one second are dropped.
        if (!send || durationMs < 1000L) {
            recorder.discard()
            // Cancelling with send = false discards silently; only a too-short send reports an
            // error.
            if (send && durationMs < 1000L) {
                showError(app.getString(R.string.error_hold_longer))
            }
            return
        }

        val file = recorder.outputFile
        if (!file.exists() || file.length() == 0L) {
            recorder.discard()
            showError(app.getString(R.string.error_empty_recording))
            return
        }
        // 25 MiB size limit for a voice attachment.
        if (file.length() > 26_214_400L) {
            recorder.discard()
            showError(app.getString(R.string.error_recording_too_long))
            return
        }

        // The length measured from the file is preferred; a result of zero or less falls back to
        // the recorder's own elapsed time.
        val actualDurationMs = AudioUtils.durationMs(file.absolutePath)
            .takeIf { it > 0 }
            ?: durationMs.toInt()
        _state.update {
            it.copy(
                pendingVoice = PendingVoiceDraft(
                    file = file,
                    fileName = recorder.fileName,
                    mimeType = recorder.mimeType,
                    durationMs = actualDurationMs
                )
            )
        }
    }

    fun confirmPendingVoice() {
        val pending = _state.value.pendingVoice ?: return
        stopVoicePlayback()
        viewModelScope.launch {
            val options = createOptions()
            app.messageRepository.createOutgoingAttachment(
                contactId = contactId,
                file = pending.file,
                fileName = pending.fileName,
                mimeType = pending.mimeType,
                attachmentType = "VOICE",
                text = "",
                replyToId = options.first,
                replyPreview = options.second,
                expiresAt = options.third
            )
            // The draft and the reply target are cleared only after the attachment is created, so
            // the reply is not reused for the next message.
            _state.update { it.copy(pendingVoice = null, replyTo = null) }
            app.outboxProcessor.scheduleFlush(contactId, forceTurnQueue = true)
        }
    }

    fun cancelPendingVoice() {
        stopVoicePlayback()
        val pending = _state.value.pendingVoice ?: return
        // Cancelling deletes the recorded file, which only the draft refers to.
        pending.file.delete()
        _state.update { it.copy(pendingVoice = null) }
    }

    fun togglePendingVoicePreview() {
        val pending = _state.value.pendingVoice ?: return
        val path = pending.file.absolutePath
        viewModelScope.launch {
            val current = _voicePlayback.value
            // Playing on the same file pauses; paused on the same file resumes with the stored
            // duration; another file starts a new player.
            if (current.path == path && current.isPlaying) {
                pauseVoicePlayback()
                return@launch
            }
            if (current.path == path) {
                mediaPlayer?.start()
                _voicePlayback.update { it.copy(isPlaying = true) }
                startVoiceProgressUpdates(current.durationMs)
                return@launch
            }
            stopVoicePlayback()
            try {
                val player = withContext(Dispatchers.Main) {
                    MediaPlayer().apply {
                        setDataSource(path)
                        prepare()
                    }
                }
                mediaPlayer = player
                // MediaPlayer reports -1 when the duration is unknown; the floor keeps it at least
                // 1.
                val duration = player.duration.coerceAtLeast(1)
                // On completion the player is released through stopVoicePlayback and the playback
                // state resets.
                player.setOnCompletionListener { stopVoicePlayback() }
                player.start()
                _voicePlayback.value = VoicePlaybackState(
                    path = path,
                    isPlaying = true,
                    durationMs = duration
                )
                startVoiceProgressUpdates(duration)
            } catch (error: Exception) {
                MeshLog.e("togglePendingVoicePreview failed", error)
                showError(app.getString(R.string.error_play_recording))
            }
        }
    }
}
