/*
 * Binds one contact id to the app's suspend delivery-connection check and returns its result.
 */
package com.beldalor

class ChatSessionConnectCheck(
    private val app: BeldaLorApp,
    private val contactId: Long,
) {
    suspend fun run(): Boolean = app.ensureConnectedForDelivery(contactId)
}
