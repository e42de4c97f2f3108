/*
 * Flow collector that merges each emitted batch of discovered peers into the contact repository,
 * one peer at a time.
 */
package com.beldalor

import com.beldalor.network.DiscoveredPeer
import kotlinx.coroutines.flow.FlowCollector

class DiscoveredPeersCollector(
    private val app: BeldaLorApp,
) : FlowCollector<List<DiscoveredPeer>> {
    override suspend fun emit(peers: List<DiscoveredPeer>) {
        // A batch that arrives while Wi-Fi is down is dropped, not kept for later.
        if (!app.isWifiConnected()) return
        for (peer in peers) {
            app.contactRepository.mergeDiscoveredPeer(peer)
        }
    }
}
