/*
 * Mirrors the contact's reachability into isContactOnline and starts a quiet connect when the peer
 * is reachable while no connection exists or is in progress.
 */
package com.beldalor.ui

import com.beldalor.network.ContactReachability
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReachCollector(
    private val vm: ChatViewModel,
    private val lastReachConnectMs: Ref.LongRef
) : FlowCollector<Map<Long, ContactReachability>> {
    override suspend fun emit(map: Map<Long, ContactReachability>) {
        // A contact missing from the map counts as offline.
        val reach = map[vm.contactId]
        vm._state.update { state ->
            state.copy(isContactOnline = reach?.isReachable == true)
        }
        // Auto-connect when the peer is reachable, but never more than once per 10s.
        val now = System.currentTimeMillis()
        if (reach?.isReachable == true &&
            !vm._state.value.isConnected &&
            !vm._state.value.isConnecting &&
            now - lastReachConnectMs.element >= 10_000L
        ) {
            // The timestamp is stored before connecting, so a connect that fails still holds off
            // retries for 10s.
            lastReachConnectMs.element = now
            vm._state.value.contact?.let { vm.connectTo(it, showConnecting = false) }
        }
    }
}
