package com.beldalor.util

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Timestamps for message details, in the app language's own date and time style. */
object MessageTimeFormat {
    fun formatFullDateTime(ms: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
            .format(Date(ms))
}
