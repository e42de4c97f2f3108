/*
 * Encodes and decodes call signaling messages as small JSON objects whose "t" field picks the
 * kind: invite, SDP offer, SDP answer or ICE candidate. Each encoder writes the short keys that
 * parse reads back, so a key renamed on one side must be renamed on the other.
 */
package com.beldalor.call

import org.json.JSONObject

object CallRtcSignaling {
    const val TYPE_INVITE = "invite"
    const val TYPE_OFFER = "offer"
    const val TYPE_ANSWER = "answer"
    const val TYPE_ICE = "ice"

    fun encodeInvite(withVideo: Boolean, mediaPath: CallMediaPath): String = JSONObject()
        .put("t", TYPE_INVITE)
        .put("video", withVideo)
        .put("path", mediaPath.name)
        .toString()

    fun encodeOffer(sdp: String, withVideo: Boolean): String = JSONObject()
        .put("t", TYPE_OFFER)
        .put("sdp", sdp)
        .put("video", withVideo)
        .toString()

    fun encodeAnswer(sdp: String): String = JSONObject()
        .put("t", TYPE_ANSWER)
        .put("sdp", sdp)
        .toString()

    /**
     * A null sdpMid is sent as an empty string, and parse turns a blank "mid" back into null.
     */
    fun encodeIce(sdpMid: String?, sdpMLineIndex: Int, candidate: String): String = JSONObject()
        .put("t", TYPE_ICE)
        .put("mid", sdpMid ?: "")
        .put("idx", sdpMLineIndex)
        .put("c", candidate)
        .toString()

    /**
     * Malformed JSON, a missing required field such as "sdp" or "idx", or an unknown "t" all give
     * null, because any exception inside runCatching becomes null.
     */
    fun parse(json: String): RtcSignal? = runCatching {
        val root = JSONObject(json)
        when (root.getString("t")) {
            // A missing video flag reads as false, and a missing or unknown path name falls back
            // to WEBRTC rather than rejecting the invite.
            TYPE_INVITE -> RtcSignal.Invite(
                withVideo = root.optBoolean("video", false),
                mediaPath = root.optString("path")
                    .let { raw -> runCatching { CallMediaPath.valueOf(raw) }.getOrNull() }
                    ?: CallMediaPath.WEBRTC,
            )
            TYPE_OFFER -> RtcSignal.Offer(
                sdp = root.getString("sdp"),
                withVideo = root.optBoolean("video", false),
            )
            TYPE_ANSWER -> RtcSignal.Answer(sdp = root.getString("sdp"))
            TYPE_ICE -> RtcSignal.Ice(
                sdpMid = root.optString("mid").ifBlank { null },
                sdpMLineIndex = root.getInt("idx"),
                candidate = root.getString("c"),
            )
            else -> null
        }
    }.getOrNull()
}
