/*
 * Signalling messages for a call: an invite that states video and media path, an SDP offer and
 * answer, and ICE candidates. Being sealed lets a when over them be exhaustive.
 */
package com.beldalor.call

sealed class RtcSignal {
    data class Invite(val withVideo: Boolean, val mediaPath: CallMediaPath) : RtcSignal()
    data class Offer(val sdp: String, val withVideo: Boolean) : RtcSignal()
    data class Answer(val sdp: String) : RtcSignal()
    data class Ice(
        val sdpMid: String?,
        val sdpMLineIndex: Int,
        val candidate: String
    ) : RtcSignal()
}
