/*
 * Feeds a flow of incoming packet envelopes into the message dispatcher, handing each emitted
 * envelope to handleIncoming in collection order.
 */
package com.beldalor.messaging

import com.beldalor.network.IncomingPacketEnvelope
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingEnvelopeCollector(
    private val dispatcher: MessageDispatcher
) : FlowCollector<IncomingPacketEnvelope> {
    override suspend fun emit(value: IncomingPacketEnvelope) {
        dispatcher.handleIncoming(value)
    }
}
