package com.beldalor.ui

import com.beldalor.ChatSessionConnectCheck
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits up to 45s for a delivery-ready session; a timeout counts as not ready.
 */
internal class SessionReadyWithTimeout(private val vm: ChatViewModel) {
    suspend operator fun invoke(): Boolean {
        // The 45s limit holds only if ensureConnectedForDelivery suspends cooperatively.
        val ready = withTimeoutOrNull(45000L) {
            ChatSessionConnectCheck(vm.app, vm.contactId).run()
        }
        return ready == true
    }
}
