/*
 * Dispatches each incoming packet envelope by packet type to the matching call handler on
 * VoiceCallManager.
 */
package com.beldalor.call

import com.beldalor.network.IncomingPacket
import com.beldalor.network.IncomingPacketEnvelope
import kotlinx.coroutines.flow.FlowCollector

internal class CallPacketCollector(
    private val manager: VoiceCallManager,
) : FlowCollector<IncomingPacketEnvelope> {
    override suspend fun emit(envelope: IncomingPacketEnvelope) {
        // Packets other than the four call kinds fall to else and are dropped, so non-call traffic
        // on a shared flow has no effect.
        when (val packet = envelope.packet) {
            is IncomingPacket.Call -> manager.handleLegacyCallSignal(packet)
            is IncomingPacket.CallSignal -> manager.handleRtcSignal(packet)
            is IncomingPacket.CallAudio -> manager.handleCallAudio(packet)
            is IncomingPacket.CallVideo -> manager.handleCallVideo(packet)
            else -> Unit
        }
    }
}
