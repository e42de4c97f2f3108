/*
 * Defines integer codes that name packet kinds, grouped into plain messages, calls and related
 * control, and group messaging; apart from one range check, it holds no logic.
 */
package com.beldalor.network

object PacketType {
    const val TEXT = 0
    const val FILE = 1
    const val ACK = 2
    const val FILE2 = 4
    const val TEXT2 = 3
    const val BUNDLE2 = 5

    const val CALL_OFFER = 6
    const val CALL_ANSWER = 7
    const val CALL_REJECT = 8
    const val CALL_END = 9
    const val CALL_BUSY = 10
    const val ENCRYPTED = 11
    const val DELETE = 12
    const val FILE2_CHUNK = 13
    const val HELLO = 14
    const val TYPING = 15
    const val CHUNK_ACK = 16
    const val CALL_SIGNAL = 17
    const val CALL_AUDIO = 18
    const val CALL_VIDEO = 19

    const val GROUP_TEXT2 = 20
    const val GROUP_SYNC_REQ = 21
    const val GROUP_SYNC_RSP = 22
    const val GROUP_FILE2 = 23
    const val GROUP_FILE2_CHUNK = 29
    const val GROUP_TEXT2_META = 25
    const val GROUP_INVITE = 26
    const val GROUP_INVITE_RSP = 27
    const val GROUP_MEMBER_SYNC = 28

    /**
     * True only for the five codes 6 through 10 (offer, answer, reject, end, busy); CALL_SIGNAL,
     * CALL_AUDIO and CALL_VIDEO (17 to 19) fall outside the range and return false.
     */
    fun isLegacyCall(type: Int): Boolean = type in CALL_OFFER..CALL_BUSY
}
