/*
 * Turns a last-seen timestamp and the connection paths in use into localized labels.
 */
package com.beldalor.util

import android.content.Context
import com.beldalor.R
import java.util.concurrent.TimeUnit

/** Human-readable reachability labels for chat UI. */
object ReachabilityFormat {
    fun lastSeenLabel(context: android.content.Context, lastSeenMs: Long?, now: Long = System.currentTimeMillis()): String {
        // Null, zero or negative timestamps all mean the contact was never seen.
        if (lastSeenMs == null || lastSeenMs <= 0L) {
            return context.getString(R.string.reachability_never)
        }
        // A timestamp later than now is clamped to zero age and shows as "now".
        val ageMs = (now - lastSeenMs).coerceAtLeast(0L)
        val minMs = 60_000L
        val hourMs = 3_600_000L
        val dayMs = 86_400_000L
        // Each bucket truncates: 5,400,000 ms (90 minutes) is under a day, so toHours gives 1.
        return when {
            ageMs < minMs -> context.getString(R.string.reachability_now)
            ageMs < hourMs -> context.getString(
                R.string.reachability_minutes_ago,
                TimeUnit.MILLISECONDS.toMinutes(ageMs),
            )
            ageMs < dayMs -> context.getString(
                R.string.reachability_hours_ago,
                TimeUnit.MILLISECONDS.toHours(ageMs),
            )
            else -> context.getString(
                R.string.reachability_days_ago,
                TimeUnit.MILLISECONDS.toDays(ageMs),
            )
        }
    }

    /**
     * Returns null when neither path is active.
     */
    fun modeLabel(context: android.content.Context, viaWifi: Boolean, viaTor: Boolean): String? = when {
        viaWifi && viaTor -> context.getString(R.string.reachability_mode_wifi_tor)
        viaWifi -> context.getString(R.string.reachability_mode_wifi)
        viaTor -> context.getString(R.string.reachability_mode_tor)
        else -> null
    }
}
