/*
 * Watches transport connectivity for one call: after a disconnect it waits four seconds, rechecks,
 * and ends the call with remote notice only if the transport is still down and media is not on LAN
 * UDP or Tor TCP.
 */
package com.beldalor.call

import com.beldalor.R
import com.beldalor.util.MeshLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class TransportWatcher(
    private val manager: VoiceCallManager,
    private val callId: String,
) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        if (connected) return
        val current = manager._state.value
        if (current.callId != callId) return
        when (current.phase) {
            CallPhase.IDLE, CallPhase.ENDED -> return
            else -> {}
        }
        // The grace period lets brief reconnects pass, and state is re-read afterwards because the
        // call may have ended or changed meanwhile.
        delay(4_000)
        val live = manager._state.value
        if (live.callId != callId || live.phase == CallPhase.IDLE || live.phase == CallPhase.ENDED) return
        if (manager.app.transport.isConnected.value) return
        if (live.mediaPath == CallMediaPath.LAN_UDP || live.mediaPath == CallMediaPath.TOR_TCP) {
            MeshLog.w("Call $callId: Tor chwilowo rozłączony — utrzymuję rozmowę (${live.mediaPath})")
            return
        }
        MeshLog.i("Call $callId: transport rozłączony — kończę połączenie")
        manager.endCallInternal(callId, notifyRemote = true, reason = manager.app.getString(R.string.call_connection_lost))
    }
}
