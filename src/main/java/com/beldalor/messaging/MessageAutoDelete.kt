/*
 * Supplies the auto-delete choices as pairs of a duration in seconds and a localized label, and
 * maps a stored duration back to its label.
 */
package com.beldalor.messaging

import android.content.Context
import com.beldalor.R

object MessageAutoDelete {
    fun options(context: Context): List<Pair<Long, String>> = listOf(
        0L to context.getString(R.string.auto_delete_off),
        3600L to context.getString(R.string.auto_delete_1h),
        86400L to context.getString(R.string.auto_delete_24h),
        604800L to context.getString(R.string.auto_delete_7d),
        2592000L to context.getString(R.string.auto_delete_30d)
    )

    /**
     * Any seconds value not among the options, such as 7200, falls back to the same label as 0.
     */
    fun labelFor(context: Context, seconds: Long): String =
        options(context).firstOrNull { it.first == seconds }?.second
            ?: context.getString(R.string.auto_delete_off)
}
