/*
 * Stores a chat mute as one value: 0 means not muted, -1 means muted until revoked, and any other
 * value is the epoch millisecond at which the mute ends. options offers preset durations,
 * resolveUntil turns a chosen duration into that stored value, and isMuted and labelFor read it
 * back, optionally combined with a separate legacy boolean flag.
 */
package com.beldalor.messaging

import android.content.Context
import com.beldalor.R

object NotificationMute {
    const val OFF = 0L
    const val UNTIL_REVOKED = -1L

    /**
     * A past timestamp counts as unmuted, so a timed mute lapses without being cleared.
     */
    fun isMuted(until: Long, now: Long = System.currentTimeMillis()): Boolean =
        until == UNTIL_REVOKED || until > now

    fun isMuted(legacyMuted: Boolean, until: Long, now: Long = System.currentTimeMillis()): Boolean =
        legacyMuted || isMuted(until, now)

    fun labelFor(context: Context, until: Long, legacyMuted: Boolean = false): String {
        val now = System.currentTimeMillis()
        return when {
            !isMuted(legacyMuted, until, now) -> context.getString(R.string.chat_notifications_on)
            until == UNTIL_REVOKED -> context.getString(R.string.notifications_muted_until_revoked)
            until > now -> {
                context.getString(
                    R.string.notifications_muted_until_time,
                    formatUntil(context, until)
                )
            }
            // Reached only when the legacy flag alone mutes the chat, for example legacyMuted true
            // with until 0.
            legacyMuted -> context.getString(R.string.chat_notifications_muted)
            else -> context.getString(R.string.chat_notifications_on)
        }
    }

    /**
     * These values are durations in milliseconds, not end times; pass the chosen one through
     * resolveUntil before storing it.
     */
    fun options(context: Context): List<Pair<Long, String>> = listOf(
        OFF to context.getString(R.string.notifications_unmute),
        60 * 60 * 1000L to context.getString(R.string.notifications_mute_1h),
        8 * 60 * 60 * 1000L to context.getString(R.string.notifications_mute_8h),
        24 * 60 * 60 * 1000L to context.getString(R.string.notifications_mute_24h),
        UNTIL_REVOKED to context.getString(R.string.notifications_mute_until_revoked)
    )

    /**
     * For example, option 3,600,000 at now 1,000 gives 3,601,000.
     */
    fun resolveUntil(option: Long, now: Long = System.currentTimeMillis()): Long = when (option) {
        OFF -> 0L
        UNTIL_REVOKED -> UNTIL_REVOKED
        else -> now + option
    }

    private fun formatUntil(context: Context, until: Long): String {
        val remaining = until - System.currentTimeMillis()
        // The clock is read again here, so a mute that lapsed after labelFor's check yields an
        // empty string.
        if (remaining <= 0) return ""
        val hours = remaining / (60 * 60 * 1000L)
        val minutes = (remaining % (60 * 60 * 1000L)) / (60 * 1000L)
        return when {
            // Counts round down: 47 hours shows as 1 day, 90 minutes as 1 hour, and anything under
            // a minute as 1 minute.
            hours >= 24 -> context.getString(R.string.notifications_mute_remaining_days, hours / 24)
            hours >= 1 -> context.getString(R.string.notifications_mute_remaining_hours, hours)
            else -> context.getString(R.string.notifications_mute_remaining_minutes, minutes.coerceAtLeast(1))
        }
    }
}
