/*
 * Waits 30 seconds, then hangs up an outgoing call that was never answered.
 */
package com.beldalor.call

import com.beldalor.R
import kotlinx.coroutines.delay

internal class OutgoingNoAnswerCheck(
    private val manager: VoiceCallManager,
    private val callId: String,
) {
    suspend fun run() {
        delay(30_000)
        // Both checks keep it from ending a call that was answered or replaced meanwhile.
        if (manager._state.value.phase == CallPhase.OUTGOING_RINGING && manager._state.value.callId == callId) {
            manager.endCallInternal(callId, notifyRemote = true, reason = manager.app.getString(R.string.call_no_answer))
        }
    }
}
