package com.beldalor

import android.app.Application
import com.beldalor.call.VoiceCallManager
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.data.ContactRepository
import com.beldalor.debug.DebugTransfer
import com.beldalor.network.ContactEndpoint
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BeldaLorApp : Application() {
    lateinit var contactRepository: ContactRepository
        private set

    lateinit var voiceCallManager: VoiceCallManager
        private set

    /**
     * SupervisorJob keeps one failing launched task from cancelling the others in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Ciche łączenie; zwraca gdy kanał tego kontaktu jest gotów lub timeout. */
    suspend fun waitForPeerBind(contactId: Long, timeoutMs: Long): Boolean {
        // An unknown contact fails at once, without any connect attempt.
        val contact = contactRepository.getById(contactId) ?: return false
        if (transport.getBoundContactId() == contactId && transport.activePeerSocketOpen()) {
            return true
        }
        val useTorConnect = settingsRepository.isTorProxyEnabled() && ContactEndpoint.canUseTor(contact)
        // With Tor, attempts are spaced 12 s apart instead of 5 s, counted from the start of each
        // attempt.
        val retryMs = if (useTorConnect) 12_000L else 5000L
        val deadline = System.currentTimeMillis() + timeoutMs
        // Set to now, so the first connect attempt runs on the first loop pass.
        var nextAttempt = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            val transferFor = activeOutgoingTransferContactId()
            // Waiting stops only for an outgoing transfer to a different contact; none, or one to
            // this contact, keeps waiting.
            if (transferFor != null && transferFor != contactId) {
                val other = contactRepository.getById(transferFor)
                MeshLog.i("Session: transfer do ${other?.name} — przerywam oczekiwanie na ${contact.name}")
                return false
            }
            if (transport.getBoundContactId() == contactId && transport.activePeerSocketOpen()) {
                MeshLog.i("Session: połączono z ${contact.name}")
                return true
            }
            if (System.currentTimeMillis() >= nextAttempt) {
                // Scheduled before the attempt, so time spent in the Tor wait (up to 8 s) and the
                // connect counts toward the interval.
                nextAttempt = System.currentTimeMillis() + retryMs
                if (useTorConnect) {
                    awaitTorSocksReady(8_000L)
                }
                attemptOutboundConnect(contact)
            }
            delay(250)
        }
        // Re-checked after the deadline, because the bind can complete during the last 250 ms
        // delay or attempt.
        val ok = transport.getBoundContactId() == contactId && transport.activePeerSocketOpen()
        if (!ok) {
            // Integer division: a timeout of 12500 ms logs as 12s.
            MeshLog.w("Session: timeout (${timeoutMs / 1000}s) dla ${contact.name}")
        }
        return ok
    }

    fun localIp(): String = NetworkInfo.localIpAddress(this)

    fun lanEndpointOrNull(): String? = NetworkInfo.lanEndpointOrNull(this, settingsRepository.tcpPort)

    fun lanEndpointDisplay(): String =
        NetworkInfo.formatLanEndpointDisplay(this, settingsRepository.tcpPort)

    fun broadcastName(): String = settingsRepository.displayName(defaultDeviceName)

    /** Debug: wysłanie pliku testowego (tylko [BuildConfig.DEBUG]). */
    fun scheduleDebugFileSend(contactId: Long, filePath: String, onComplete: (() -> Unit)? = null) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            try {
                DebugTransfer.sendTestFile(this@BeldaLorApp, contactId, filePath)
            } finally {
                // Runs even when the send throws, so the caller is always notified.
                onComplete?.invoke()
            }
        }
    }

    fun scheduleDebugAddContact(qrUri: String) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            debugAddContact(qrUri, this@BeldaLorApp)
        }
    }

    fun scheduleDebugDumpOwnQr() {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            val payload = ContactQrPayload(
                name = broadcastName(),
                publicKey = identityManager.publicKeyBase64,
                lanEndpoint = lanEndpointOrNull(),
                fingerprint = identityManager.fingerprint,
                torEndpoint = settingsRepository.onionEndpointForQr(),
            )
            MeshLog.i("DEBUG_OWN_QR: ${payload.toUriString()}")
        }
    }

    fun scheduleDebugStartCall(contactId: Long, withVideo: Boolean) {
        if (!BuildConfig.DEBUG) return
        appScope.launch {
            voiceCallManager.startOutgoing(contactId, withVideo)
        }
    }

    fun runDebugEndCall() {
        if (!com.beldalor.BuildConfig.DEBUG) return
        // Blocks the calling thread until the call has ended.
        runBlocking { voiceCallManager.forceEndCallForDebug() }
    }
}
