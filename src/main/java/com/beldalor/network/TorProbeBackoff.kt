package com.beldalor.network

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

/**
 * Per-contact backoff for Tor probes.
 *
 * This class tracks consecutive failures per contact and increases the interval
 * exponentially up to [MAX_INTERVAL_MS]. On a successful probe the counter
 * resets, so only ongoing failures accumulate.
 *
 * Thread-safe via [ConcurrentHashMap].
 */
class TorProbeBackoff {

    private val failuresByContact = ConcurrentHashMap<Long, Int>()

    /**
     * Returns the effective probe interval in ms for [contactId] given
     * [baseIntervalMs].
     *
     * After each consecutive failure the interval grows by [MULTIPLIER]; the
     * result is always kept between [MIN_INTERVAL_MS] and [MAX_INTERVAL_MS].
     * On success the caller must call [onSuccess], which resets the counter so
     * the next interval is based on [baseIntervalMs] again.
     */
    fun intervalMs(contactId: Long, baseIntervalMs: Long): Long {
        val failures = failuresByContact[contactId] ?: 0
        // No stored count means zero failures, so the result is just the base clamped. With the
        // cap of 12 the largest factor is 1.2^12 ≈ 8.92: a 60_000 base grows to about 535_000,
        // while a 120_000 base hits the 600_000 ceiling.
        val scaled = baseIntervalMs * MULTIPLIER.pow(failures)
        // The clamp also lifts a base below one minute to MIN_INTERVAL_MS, even with no failures.
        return scaled.toLong().coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
    }

    /** Reset the failure counter for [contactId] after a successful probe. */
    fun onSuccess(contactId: Long) {
        // Removing the entry, rather than storing zero, keeps only failing contacts in the map.
        failuresByContact.remove(contactId)
    }

    /** Increment the failure counter for [contactId], capped at [MAX_FAILURE_STEPS]. */
    fun onFailure(contactId: Long) {
        // merge is atomic per key: the first failure stores 1, later ones add one until the cap,
        // which bounds the exponent.
        failuresByContact.merge(contactId, 1) { old, _ -> (old + 1).coerceAtMost(MAX_FAILURE_STEPS) }
    }

    /** Remove all tracked state. */
    fun clear() = failuresByContact.clear()

    companion object {
        /** Growth factor per consecutive failure (1.2 → ~20% longer each miss). */
        private const val MULTIPLIER = 1.2

        /** Floor: never probe faster than once per minute. */
        const val MIN_INTERVAL_MS = 60_000L

        /** Ceiling: never wait longer than 10 min. */
        const val MAX_INTERVAL_MS = 600_000L

        /** Upper bound for the failure counter used as the multiplier exponent. */
        private const val MAX_FAILURE_STEPS = 12
    }
}
