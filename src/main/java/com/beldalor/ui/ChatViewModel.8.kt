package com.beldalor.ui

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.call.CallMediaPathResolver
import com.beldalor.call.CallPhase
import com.beldalor.call.CallPrivacyMode
import com.beldalor.data.db.MessageEntity
import com.beldalor.util.MeshLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(
    application: Application,
    private val contactId: Long,
) : AndroidViewModel(application) {

    private val app = application as BeldaLorApp

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private val _voicePlayback = MutableStateFlow(VoicePlaybackState())
    private var mediaPlayer: MediaPlayer? = null

    private var voiceProgressJob: Job? = null

    fun toggleVoicePlayback(message: MessageEntity) {
        val path = message.attachmentPath ?: return
        viewModelScope.launch {
            val current = _voicePlayback.value
            // Tapping the message that is already loaded pauses or resumes the existing player
            // instead of loading it again.
            if (current.messageId == message.id) {
                if (current.isPlaying) {
                    pauseVoicePlayback()
                } else {
                    mediaPlayer?.start()
                    _voicePlayback.update { it.copy(isPlaying = true) }
                    // Resuming reuses the duration stored when the player was created.
                    startVoiceProgressUpdates(current.durationMs)
                }
                return@launch
            }

            // Any other message's player is released first, so only one recording plays at a time.
            stopVoicePlayback()
            try {
                val player = withContext(Dispatchers.Main) {
                    MediaPlayer().apply {
                        setDataSource(path)
                        prepare()
                    }
                }
                mediaPlayer = player
                // The duration is kept at 1 or more so it is always a safe divisor for progress.
                val durationMs = player.duration.coerceAtLeast(1)
                // When playback finishes, the player is released and the playback state goes back
                // to empty.
                player.setOnCompletionListener { stopVoicePlayback() }
                player.start()
                _voicePlayback.value = VoicePlaybackState(
                    messageId = message.id,
                    path = path,
                    isPlaying = true,
                    progress = 0f,
                    durationMs = durationMs,
                )
                startVoiceProgressUpdates(durationMs)
            } catch (e: Exception) {
                MeshLog.e("toggleVoicePlayback failed", e)
                // This clears any half-built player before the error is shown.
                stopVoicePlayback()
                showError(app.getString(R.string.error_play_recording))
            }
        }
    }

    private fun startVoiceProgressUpdates(durationMs: Int) {
        voiceProgressJob?.cancel()
        voiceProgressJob = viewModelScope.launch {
            while (isActive) {
                // The loop ends once the player is released or paused, so finishing or pausing
                // stops the updates.
                val player = mediaPlayer ?: break
                if (!player.isPlaying) break
                // For example, a position of 2500 ms in a 5000 ms clip gives 0.5. The value is
                // clamped to 0..1.
                val progress = player.currentPosition.toFloat() / durationMs.coerceAtLeast(1)
                _voicePlayback.update { it.copy(progress = progress.coerceIn(0f, 1f)) }
                delay(100)
            }
        }
    }

    fun pauseVoicePlayback() {
        mediaPlayer?.pause()
        _voicePlayback.update { it.copy(isPlaying = false) }
        voiceProgressJob?.cancel()
    }

    fun stopVoicePlayback() {
        voiceProgressJob?.cancel()
        // Errors from stop or release are ignored so the player is always cleared and the state
        // always reset.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
        _voicePlayback.value = VoicePlaybackState()
    }

    fun startVoiceCall(withVideo: Boolean = false) {
        val contact = _state.value.contact ?: return
        // A new call starts only when no call is in progress.
        if (app.voiceCallManager.state.value.phase != CallPhase.IDLE) return

        val privacyMode = app.settingsRepository.callPrivacyMode
        viewModelScope.launch {
            val mediaPath = app.resolveCallMediaPath(contact, withVideo)
            val lanReachable = app.hasLanCallReachable(contact)
            // Only WEBRTC_QUALITY mode asks before a relayed call. The video choice is kept so
            // that confirmRelayCall can start the same kind of call.
            if (
                privacyMode == CallPrivacyMode.WEBRTC_QUALITY &&
                CallMediaPathResolver.requiresRelayWarning(mediaPath, lanReachable)
            ) {
                _state.update {
                    it.copy(
                        showRelayWarning = true,
                        pendingCallWithVideo = withVideo,
                    )
                }
                return@launch
            }
            app.voiceCallManager.startOutgoing(contactId, withVideo)
        }
    }

    fun confirmTorMaxVideoCall() {
        _state.update { it.copy(showTorVideoInfo = false) }
        // This always starts an audio-only call.
        app.voiceCallManager.startOutgoing(contactId, withVideo = false)
    }

    fun dismissTorVideoInfo() {
        _state.update { it.copy(showTorVideoInfo = false) }
    }

    fun confirmRelayCall() {
        // Read the pending video flag before the update below resets it to false.
        val withVideo = _state.value.pendingCallWithVideo
        _state.update { it.copy(showRelayWarning = false, pendingCallWithVideo = false) }
        app.voiceCallManager.startOutgoing(contactId, withVideo)
    }

    fun dismissRelayWarning() {
        _state.update { it.copy(showRelayWarning = false, pendingCallWithVideo = false) }
    }

    fun acceptVoiceCall() {
        app.voiceCallManager.acceptIncoming()
    }

    fun rejectVoiceCall() {
        app.voiceCallManager.rejectIncoming()
    }

    fun endVoiceCall() {
        app.voiceCallManager.endCall()
    }

    fun toggleCallMicMute() {
        app.voiceCallManager.toggleMicMute()
    }

    fun toggleCallTorCamera() {
        app.voiceCallManager.toggleTorCamera()
    }

    fun toggleCallStats() {
        app.voiceCallManager.toggleCallStats()
    }

    fun cycleTorVideoQuality() {
        app.voiceCallManager.cycleTorVideoQuality()
    }

    fun toggleCallSpeaker() {
        app.voiceCallManager.toggleSpeaker()
    }

    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    private fun showError(message: String) {
        _state.update { it.copy(errorMessage = message) }
    }

    private fun setPreparingAttachment(preparing: Boolean) {
        _state.update { it.copy(isPreparingAttachment = preparing) }
    }

    companion object
}
