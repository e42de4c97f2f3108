package com.beldalor.data

import android.content.Context
import androidx.annotation.StringRes
import com.beldalor.R

/**
 * Delivery states of messages and group recipients, stored by name (e.g. "SENT").
 */
enum class DeliveryStatus(@StringRes val labelRes: Int) {
    PENDING(R.string.delivery_pending),
    SENDING(R.string.delivery_sending),
    SENT(R.string.delivery_sent),
    DELIVERED(R.string.delivery_delivered),
    READ(R.string.delivery_read),
    FAILED(R.string.delivery_failed),
    ;

    companion object {
        /** An unknown stored value is shown as it is. */
        fun label(context: Context, status: String): String =
            entries.find { it.name == status }?.let { context.getString(it.labelRes) } ?: status
    }
}
