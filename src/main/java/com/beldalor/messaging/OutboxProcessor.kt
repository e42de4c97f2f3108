/*
 * Delivers queued outbox messages to contacts. A polling loop flushes every contact with pending
 * rows. A connectivity watcher flushes the bound contact when a link comes back up and cleans up
 * transfer state when it drops. All delivery goes through deliverToContact, which holds one mutex,
 * so only one contact is connected and processed at a time. Per-contact flush jobs live in a
 * concurrent map, so a background request never duplicates a running flush, while an urgent one
 * cancels and replaces it.
 */
package com.beldalor.messaging

import com.beldalor.BeldaLorApp
import com.beldalor.data.db.PendingOutboxContactRow
import com.beldalor.util.MeshLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Flushes queued messages when connectivity returns and periodically as a safety net. */
class OutboxProcessor(
    private val app: BeldaLorApp,
    private val dispatcher: MessageDispatcher,
    private val scope: CoroutineScope,
) {
    /**
     * Wait between polls when no contact has pending messages.
     */
    private val retryIntervalMs = 15_000L
    /**
     * Shorter wait used while any contact still has pending messages, so a backlog drains faster.
     */
    private val pendingRetryIntervalMs = 5_000L
    /**
     * Serializes every deliverToContact call from the poll loop, scheduled jobs and
     * flushForContact, so connect-and-process steps never interleave on the shared transport.
     */
    private val transportMutex = Mutex()
    /**
     * Holds at most one flush job per contact id; each job removes its own entry when it finishes.
     */
    private val contactFlushJobs = ConcurrentHashMap<Long, Job>()

    fun start() {
        scope.launch {
            while (isActive) {
                // The interval is chosen before each wait: 5 s if anything is pending, otherwise
                // 15 s; the flush then runs either way.
                val hasPending = app.messageRepository.getContactIdsWithPendingOutbox().isNotEmpty()
                delay(if (hasPending) pendingRetryIntervalMs else retryIntervalMs)
                flushAll()
            }
        }
        scope.launch {
            // Seeded from the current link so a connection already up at start is not treated as a
            // fresh reconnect.
            var wasConnected = app.transport.isConnected.value
            // flatMapLatest follows isConnected of whichever transport app.transports currently
            // emits; only a false-to-true or true-to-false edge triggers work.
            app.transports.flatMapLatest { it.isConnected }.collect { connected ->
                if (connected && !wasConnected) {
                    if (app.isTransferLocked()) {
                        MeshLog.i("Outbox: connection restored during transfer — defer flush")
                        // The early returns skip the update at the end of the block, so each one
                        // records the new state itself to avoid re-firing on the next emission.
                        wasConnected = connected
                        return@collect
                    }
                    val contactId = app.transport.boundContactId
                    if (contactId == null) {
                        // Inbound-only session: do not flush.
                        MeshLog.i("Outbox: inbound session (unbound) — skip auto-flush")
                        wasConnected = connected
                        return@collect
                    }
                    MeshLog.i("Outbox: connection restored for contact $contactId, flushing queue")
                    // This delay suspends the collector, so connection changes during these 2 s
                    // are handled only afterwards.
                    delay(2_000)
                    scheduleFlush(contactId, urgent = true)
                } else if (!connected && wasConnected) {
                    if (!app.isTransferLocked()) {
                        MeshLog.i("Outbox: connection lost, clearing transfer progress")
                        app.transferProgressTracker.clearAll()
                        app.chunkAckWaiter.cancelAll()
                    } else {
                        val txModeContactId = app.activeOutgoingTransferContactId()
                        // With the transfer lock held but the socket gone, the transfer cannot
                        // continue, so UI progress is dropped and the transferring contact is
                        // re-flushed urgently to resume.
                        if (!app.transport.activePeerSocketOpen()) {
                            MeshLog.i("Outbox: socket dead during transfer — abort UI lock, keep resume")
                            app.chunkAckWaiter.cancelAll()
                            app.transferProgressTracker.clearOutgoingTransfers()
                            txModeContactId?.let { scheduleFlush(it, urgent = true) }
                        } else {
                            MeshLog.i("Outbox: connection lost during transfer — keeping resume state")
                        }
                    }
                }
                wasConnected = connected
            }
        }
    }

    suspend fun flushForContact(
        contactId: Long,
        urgent: Boolean = true,
    ) {
        deliverToContact(
            contactId,
            if (urgent) DeliveryConnectOptions.USER else DeliveryConnectOptions.BACKGROUND,
        )
    }

    /** Starts one flush job per contact; an urgent request replaces a running one. */
    fun scheduleFlush(
        contactId: Long,
        urgent: Boolean = false,
    ) {
        val existing = contactFlushJobs[contactId]
        if (existing?.isActive == true) {
            if (!urgent) return
            existing.cancel()
        }
        // The job is declared before assignment because its own finally block refers to it; it
        // starts only once assigned and registered, so a quick flush never reads it unassigned.
        lateinit var job: Job
        job =
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    deliverToContact(
                        contactId,
                        if (urgent) DeliveryConnectOptions.USER else DeliveryConnectOptions.BACKGROUND,
                    )
                } finally {
                    // Two-argument remove deletes only if the entry is still this job, so an
                    // urgent replacement registered after cancelling it is kept.
                    contactFlushJobs.remove(contactId, job)
                }
            }
        contactFlushJobs[contactId] = job
        // The job is lazy, so it begins only here, after it is in the map.
        job.start()
    }

    private suspend fun flushAll() {
        val pendingContacts = prioritizePendingContacts(app.messageRepository.getPendingOutboxContacts())
        if (pendingContacts.isEmpty()) return

        // While a transfer lock is held, only the contact owning the active outgoing transfer is
        // flushed; the others wait for a later pass.
        val lockedContactId = if (app.isTransferLocked()) {
            app.activeOutgoingTransferContactId()
        } else {
            null
        }
        val callContactId = app.activeCallContactId()
        for (contactId in pendingContacts) {
            if (lockedContactId != null && contactId != lockedContactId) {
                MeshLog.i("Outbox: defer $contactId — transfer active on $lockedContactId")
                continue
            }
            // During a call, contacts other than the call contact are skipped silently unless
            // contactsSharePeer links the two.
            if (callContactId != null &&
                contactId != callContactId &&
                !app.contactsSharePeer(contactId, callContactId)
            ) {
                continue
            }
            deliverToContact(contactId, DeliveryConnectOptions.BACKGROUND)
        }
    }

    private suspend fun deliverToContact(
        contactId: Long,
        options: DeliveryConnectOptions,
    ) {
        transportMutex.withLock {
            // Outgoing transfers to other contacts are cleared first, so their ack waits do not
            // linger while this contact is served.
            abortStaleOutgoingTransfer(contactId)
            if (!app.ensureConnectedForDelivery(contactId, options)) return
            // The binding is checked again after connecting, because the session may be bound to
            // another contact or its socket may be closed.
            if (app.transport.boundContactId != contactId || !app.transport.activePeerSocketOpen()) {
                MeshLog.w("Outbox: no bound session for contact $contactId")
                return
            }
            dispatcher.processOutbox(contactId, options)
        }
    }

    /** Cancels outgoing transfers to other contacts before delivering to [targetContactId]. */
    private fun abortStaleOutgoingTransfer(targetContactId: Long) {
        val stale = app.transferProgressTracker.progress.value.values.filter { progress ->
            progress.direction == TransferDirection.OUTGOING && progress.contactId != targetContactId
        }
        if (stale.isEmpty()) return
        MeshLog.w("Outbox: clearing stale outgoing transfer(s) before contact $targetContactId")
        stale.forEach { progress ->
            app.chunkAckWaiter.cancelForMessage(progress.messageId)
            app.transferProgressTracker.clear(progress.contactId, progress.messageId)
        }
    }

    /** Orders contacts: active chat, open bound session, reachable, then the rest; ties by oldest pending. */
    private fun prioritizePendingContacts(rows: List<PendingOutboxContactRow>): List<Long> {
        val reach = app.contactReachabilityManager.reachability.value
        val activeChatId = app.activeChatContactId
        val boundId = app.transport.boundContactId
        val boundOpen = app.transport.activePeerSocketOpen()

        // Example: active chat 7, bound open contact 3, reachable contact 5, unreachable contact 9
        // give priorities 0, 1, 2 and 3, so the order is 7, 3, 5, 9.
        fun priority(contactId: Long): Int {
            if (contactId == activeChatId) return 0
            if (contactId == boundId && boundOpen) return 1
            val state = reach[contactId]
            return when {
                state?.isReachable == true -> 2
                else -> 3
            }
        }

        // Within one priority, lower oldestPendingMs comes first: two priority-3 contacts with 100
        // and 50 are ordered 50, then 100.
        return rows
            .sortedWith(
                compareBy<PendingOutboxContactRow> { priority(it.contactId) }
                    .thenBy { it.oldestPendingMs },
            )
            .map { it.contactId }
    }
}
