/*
 * Checks CallRtcSignaling's JSON form from both ends. Each encoded signal must parse back equal to
 * the RtcSignal built from the same arguments. Malformed or incomplete text must parse to null.
 */
package com.beldalor.call

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: these classes need only a Context, not the whole app with its network.
@Config(application = Application::class)
class CallRtcSignalingTest {
    @Test
    fun eachSignalRoundTripsThroughJson() {
        // The SDP keeps its CRLF line ends, so the round trip shows that control characters
        // survive encoding and parsing.
        val sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
        val candidate = "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host"
        val cases = listOf(
            CallRtcSignaling.encodeInvite(true, CallMediaPath.TOR_TCP) to RtcSignal.Invite(true, CallMediaPath.TOR_TCP),
            CallRtcSignaling.encodeOffer(sdp, true) to RtcSignal.Offer(sdp, true),
            CallRtcSignaling.encodeAnswer(sdp) to RtcSignal.Answer(sdp),
            CallRtcSignaling.encodeIce("0", 0, candidate) to RtcSignal.Ice("0", 0, candidate),
            CallRtcSignaling.encodeIce(null, 1, candidate) to RtcSignal.Ice(null, 1, candidate),
        )
        for ((json, signal) in cases) assertEquals(signal, CallRtcSignaling.parse(json))
    }

    @Test
    fun malformedOrUnknownSignalsParseToNullAndAnUnknownPathToWebRtc() {
        assertNull(CallRtcSignaling.parse("{"))
        assertNull(CallRtcSignaling.parse("""{"t":"bye"}"""))
        // An answer without its sdp field is refused rather than given an empty one.
        assertNull(CallRtcSignaling.parse("""{"t":"answer"}"""))
        // An unknown path name does not make the invite fail: it falls back to WEBRTC, and the
        // missing video flag reads as false.
        assertEquals(
            RtcSignal.Invite(false, CallMediaPath.WEBRTC),
            CallRtcSignaling.parse("""{"t":"invite","path":"CARRIER_PIGEON"}"""),
        )
    }
}
