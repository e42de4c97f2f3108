/*
 * Holds the connect mode for a delivery, defaulting to user-initiated when none is given.
 */
package com.beldalor.messaging

data class DeliveryConnectOptions(
    val mode: DeliveryConnectMode = DeliveryConnectMode.USER_INITIATED,
) {
    companion object {
        val USER = DeliveryConnectOptions()

        /**
         * The only preset that overrides the default mode.
         */
        val BACKGROUND = DeliveryConnectOptions(mode = DeliveryConnectMode.BACKGROUND)
    }
}
