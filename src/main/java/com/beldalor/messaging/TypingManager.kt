package com.beldalor.messaging

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tracks remote "is typing" indications with auto-expiry so the UI can show
 * a typing indicator that clears once TYPING_TIMEOUT_MS passes without an update.
 *
 * Per-peer state is kept in a single flow keyed by contactId so chat screens
 * can observe just their own chat.
 */
class TypingManager(private val scope: CoroutineScope) {

    private val lastTypingMs = ConcurrentHashMap<Long, Long>()
    private val _typingByContact = MutableStateFlow<Map<Long, Boolean>>(emptyMap())
    val typingByContact: StateFlow<Map<Long, Boolean>> = _typingByContact.asStateFlow()

    /**
     * A missing key yields false, so unknown contacts read as not typing.
     */
    fun peerTypingFor(contactId: Long): Flow<Boolean> =
        typingByContact.map { it[contactId] == true }

    fun setPeerTyping(contactId: Long, active: Boolean) {
        if (active) {
            // Each active update restarts the timeout, so repeated calls keep the indicator on.
            lastTypingMs[contactId] = System.currentTimeMillis()
        } else {
            lastTypingMs.remove(contactId)
        }
        refresh()
    }

    fun start() {
        scope.launch {
            while (isActive) {
                refresh()
                // Polling once a second means an indicator clears between 5 and 6 seconds after
                // the last typing update.
                delay(1_000L)
            }
        }
    }

    private fun refresh() {
        val now = System.currentTimeMillis()
        // Only unexpired contacts get an entry, always true, so an absent key means not typing.
        val active = lastTypingMs.entries
            .filter { (now - it.value) <= TYPING_TIMEOUT_MS }
            .associate { it.key to true }
        _typingByContact.value = active
        // Clean up stale entries
        lastTypingMs.entries.filter { (now - it.value) > TYPING_TIMEOUT_MS }
            .forEach { lastTypingMs.remove(it.key, it.value) }
    }

    companion object {
        const val TYPING_TIMEOUT_MS = 5_000L
    }
}
