/*
 * Debug task that parses a contact QR URI and saves the contact through the contact repository,
 * logging the outcome. An unparsable URI is logged and skipped before any repository work.
 */
package com.beldalor

import com.beldalor.crypto.ContactQrPayload
import com.beldalor.util.MeshLog

/**
 * Debug — dodaje lub aktualizuje kontakt z qr_uri.
 */
class DebugAddContactTask(
    private val qrUri: String,
    private val app: BeldaLorApp,
) {
    suspend fun run() {
        val payload = ContactQrPayload.fromUriString(qrUri)
        if (payload == null) {
            MeshLog.w("DEBUG_ADD_CONTACT: invalid qr_uri")
            return
        }
        // Looked up before addFromQr so the log can tell an update from a new insert.
        val existing = app.contactRepository.findByFingerprint(payload.fingerprint)
        val existingId = existing?.id

        val result = app.contactRepository.addFromQr(payload, app.settingsRepository.getTcpPort())
        result.fold(
            onSuccess = { id ->
                val action = when {
                    // Matching ids mean addFromQr reused the stored contact; a missing prior match
                    // or a different id logs as added.
                    existingId != null && existingId == id -> "updated"
                    else -> "added"
                }
                MeshLog.i("DEBUG_ADD_CONTACT: $action id=$id name=${payload.name}")
            },
            onFailure = { e ->
                MeshLog.w("DEBUG_ADD_CONTACT: failed ${e.message}")
            },
        )
    }
}
