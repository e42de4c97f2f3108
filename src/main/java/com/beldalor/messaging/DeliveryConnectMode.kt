/*
 * Distinguishes user-initiated delivery connections from background ones.
 */
package com.beldalor.messaging

enum class DeliveryConnectMode {
    USER_INITIATED,
    BACKGROUND
}
