/*
 * Names the states a call can be in, from idle and ringing in either direction through WebRTC
 * signaling to active and ended.
 */
package com.beldalor.call

enum class CallPhase {
    IDLE,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    SIGNALING_WEBRTC,
    ACTIVE,
    ENDED,
}
