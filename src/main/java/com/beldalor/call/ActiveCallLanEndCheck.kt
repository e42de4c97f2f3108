package com.beldalor.call

import com.beldalor.R

/** Kończy aktywne połączenie o tym id bez powiadamiania drugiej strony. */
internal class ActiveCallLanEndCheck(
    private val manager: VoiceCallManager,
    private val callId: String,
) {
    suspend fun run() {
        val live = manager._state.value
        // Skips when the call id changed or the call is no longer active, so a stale check does
        // nothing.
        if (live.callId != callId || live.phase != CallPhase.ACTIVE) return
        manager.endCallInternal(callId, notifyRemote = false, manager.app.getString(R.string.call_disconnected))
    }
}
