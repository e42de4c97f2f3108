/*
 * Holds one snapshot of a call: its phase, peer address, start time, end reason, audio and video
 * toggles, media path, video tracks or JPEG frames, and optional connection stats.
 */
package com.beldalor.call

import org.webrtc.VideoTrack

/**
 * Every field has a default, so VoiceCallState() describes an idle call with no peer, and other
 * states can be derived from it with copy().
 */
data class VoiceCallState(
    val phase: CallPhase = CallPhase.IDLE,
    val callId: String? = null,
    val contactId: Long? = null,
    val peerHost: String? = null,
    val peerTcpPort: Int? = null,
    val startedAtMs: Long? = null,
    val endReason: String? = null,
    val isMicMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val mediaPath: CallMediaPath? = null,
    val isVideoEnabled: Boolean = false,
    val isInitiator: Boolean = false,
    val localVideoTrack: VideoTrack? = null,
    val remoteVideoTrack: VideoTrack? = null,
    /** JPEG snapshots for Tor video. */
    val localTorVideoJpeg: ByteArray? = null,
    val remoteTorVideoJpeg: ByteArray? = null,
    val torVideoFrontCamera: Boolean = true,
    val torVideoQuality: TorVideoQualityProfile = TorVideoQualityProfile.LOW,
    val showCallStats: Boolean = false,
    val callStats: CallConnectionStats? = null,
)
