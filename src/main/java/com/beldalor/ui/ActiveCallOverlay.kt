package com.beldalor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.beldalor.R
import com.beldalor.call.CallConnectionStats
import com.beldalor.call.CallMediaPath
import com.beldalor.call.CallPhase
import com.beldalor.call.CallStatsOverlay
import com.beldalor.call.LocalVideoPreview
import com.beldalor.call.RemoteVideoView
import com.beldalor.call.TorVideoJpegView
import com.beldalor.call.TorVideoQualityProfile
import com.beldalor.call.WebRtcContext
import kotlinx.coroutines.delay
import org.webrtc.VideoTrack

/**
 * Screen of a connecting or active call: remote video full-screen with the own picture in a
 * corner (WebRTC tracks, or Tor JPEG frames), the elapsed time, optional stats, and the controls.
 */
@Composable
fun ActiveCallOverlay(
    contactName: String,
    phase: CallPhase,
    startedAtMs: Long?,
    micMuted: Boolean,
    speakerOn: Boolean,
    isVideoCall: Boolean,
    mediaPath: CallMediaPath?,
    localVideoTrack: VideoTrack?,
    remoteVideoTrack: VideoTrack?,
    localTorFrame: ByteArray?,
    remoteTorFrame: ByteArray?,
    torFrontCamera: Boolean,
    torVideoQuality: TorVideoQualityProfile,
    showCallStats: Boolean,
    callStats: CallConnectionStats?,
    onToggleMic: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onSwitchTorCamera: (() -> Unit)?,
    onToggleCallStats: () -> Unit,
    onCycleTorVideoQuality: (() -> Unit)?,
    onEndCall: () -> Unit,
) {
    val context = LocalContext.current
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startedAtMs) {
        while (startedAtMs != null) {
            nowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        if (isVideoCall && mediaPath == CallMediaPath.WEBRTC) {
            RemoteVideoView(videoTrack = remoteVideoTrack, eglBase = WebRtcContext.eglBase)
            LocalVideoPreview(
                videoTrack = localVideoTrack,
                eglBase = WebRtcContext.eglBase,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(width = 96.dp, height = 128.dp),
            )
        } else if (isVideoCall && mediaPath == CallMediaPath.TOR_TCP) {
            TorVideoJpegView(jpeg = remoteTorFrame, modifier = Modifier.fillMaxSize())
            TorVideoJpegView(
                jpeg = localTorFrame,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(width = 96.dp, height = 128.dp),
                mirror = torFrontCamera,
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp),
        ) {
            Text(text = contactName, style = MaterialTheme.typography.headlineSmall)
            val status = if (phase == CallPhase.SIGNALING_WEBRTC || startedAtMs == null) {
                stringResource(R.string.chat_connecting_webrtc)
            } else {
                val seconds = ((nowMs - startedAtMs) / 1_000).coerceAtLeast(0)
                "%d:%02d".format(seconds / 60, seconds % 60)
            }
            Text(text = status, style = MaterialTheme.typography.bodyLarge)
            if (showCallStats) {
                CallStatsOverlay(stats = callStats, modifier = Modifier.padding(top = 8.dp))
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onToggleMic) {
                    Text(stringResource(if (micMuted) R.string.chat_unmute_mic else R.string.chat_mute_mic))
                }
                OutlinedButton(onClick = onToggleSpeaker) {
                    Text(stringResource(if (speakerOn) R.string.chat_speaker_off else R.string.chat_speaker_on))
                }
            }
            // Wraps, so that at a narrow width no button is squeezed and End call keeps its room.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = onToggleCallStats) {
                    Text(stringResource(if (showCallStats) R.string.chat_hide_stats else R.string.chat_show_stats))
                }
                if (isVideoCall && onSwitchTorCamera != null) {
                    OutlinedButton(onClick = onSwitchTorCamera) {
                        Text(stringResource(R.string.chat_switch_camera))
                    }
                }
                if (onCycleTorVideoQuality != null) {
                    OutlinedButton(onClick = onCycleTorVideoQuality) {
                        Text("${stringResource(R.string.chat_video_quality)}: ${torVideoQuality.label(context)}")
                    }
                }
            }
            Button(
                onClick = onEndCall,
                colors = ButtonDefaults.buttonColors(
                    containerColor = BeldaLorColors.error(),
                    contentColor = MaterialTheme.colorScheme.surface,
                ),
            ) {
                Text(stringResource(R.string.chat_end_call))
            }
        }
    }
}
