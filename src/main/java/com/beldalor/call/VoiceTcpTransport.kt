/*
 * Queues outgoing call audio and video frames and sends them from a single background daemon
 * thread through the app's transport. Audio goes through a small bounded channel that drops the
 * oldest frame when full, while video keeps only the newest frame in an atomic slot that a polling
 * loop takes and clears. Both producers stamp a 16-bit wrapping sequence number and do nothing
 * once stopped. startSending launches both loops, and stop cancels them, closes the channel and
 * shuts the send thread.
 */
package com.beldalor.call

import com.beldalor.BeldaLorApp
import com.beldalor.util.MeshLog
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

class VoiceTcpTransport(
    private val app: BeldaLorApp,
    private val scope: CoroutineScope
) {

    private data class PendingAudioFrame(
        val callId: String,
        val seq: Int,
        val opus: ByteArray
    )

    private data class PendingVideoFrame(
        val callId: String,
        val seq: Int,
        val capturedAtMs: Long,
        val jpeg: ByteArray
    )

    private val audioSequence = AtomicInteger(0)
    private val videoSequence = AtomicInteger(0)
    /**
     * Both send loops run on this one thread, so audio and video transport calls share it.
     */
    private val sendDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "BeldaLorVoiceTcpSend").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * With capacity 6 and DROP_OLDEST, trySend does not fail while the channel is open; a seventh
     * queued frame evicts the oldest, which bounds latency but leaves gaps in seq.
     */
    private val audioChannel = Channel<PendingAudioFrame>(
        capacity = MAX_PENDING_AUDIO_FRAMES,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val latestVideoFrame = AtomicReference<PendingVideoFrame?>(null)
    private var audioSendJob: Job? = null
    private var videoSendJob: Job? = null
    /**
     * Written from the caller's thread but read on the send thread, so it must be volatile.
     */
    @Volatile
    private var stopped = false

    fun reset() {
        audioSequence.set(0)
        videoSequence.set(0)
        latestVideoFrame.set(null)
        // tryReceive succeeds while frames remain queued, so this empty loop empties the channel.
        while (audioChannel.tryReceive().isSuccess) {
            // Drain queued audio frames.
        }
    }

    fun startSending(callId: String) {
        stopped = false
        // Cancelling the old jobs before relaunching keeps a repeated start from leaving two loops
        // on the same channel and slot.
        audioSendJob?.cancel()
        videoSendJob?.cancel()
        audioSendJob = scope.launch(sendDispatcher) {
            for (frame in audioChannel) {
                // Checked after each receive, so a frame dequeued after stop is dropped rather
                // than sent.
                if (!scope.coroutineContext.isActive || stopped) break
                val ok = app.transport.sendCallAudioOrdered(frame.callId, frame.seq, frame.opus)
                if (!ok) MeshLog.w("Voice TCP send failed seq=${frame.seq}")
            }
        }
        // Only the most recent video frame is sent; older ones are overwritten.
        videoSendJob = scope.launch(sendDispatcher) {
            while (scope.coroutineContext.isActive && !stopped) {
                // getAndSet(null) takes the frame and clears the slot in one atomic step, so a
                // frame set concurrently is neither lost nor sent twice.
                val pending = latestVideoFrame.getAndSet(null)
                if (pending == null) {
                    delay(VIDEO_POLL_MS)
                    continue
                }
                val ok = app.transport.sendCallVideoOrdered(
                    pending.callId,
                    pending.seq,
                    pending.capturedAtMs,
                    pending.jpeg
                )
                if (!ok) MeshLog.w("Video TCP send failed seq=${pending.seq}")
            }
        }
    }

    fun sendOpusFrame(callId: String, opus: ByteArray) {
        if (stopped) return
        // Masking keeps seq in 0..65535; for example, counter value 65536 yields 0, so the
        // sequence wraps.
        val seq = audioSequence.getAndIncrement() and 0xffff
        audioChannel.trySend(PendingAudioFrame(callId, seq, opus))
    }

    fun sendVideoFrame(callId: String, capturedAtMs: Long, jpeg: ByteArray) {
        if (stopped) return
        val seq = videoSequence.getAndIncrement() and 0xffff
        // Replaces any frame not yet taken by the loop, so that frame's seq is never sent.
        latestVideoFrame.set(PendingVideoFrame(callId, seq, capturedAtMs, jpeg))
    }

    fun stop() {
        stopped = true
        latestVideoFrame.set(null)
        audioSendJob?.cancel()
        videoSendJob?.cancel()
        audioSendJob = null
        videoSendJob = null
        audioChannel.close()
        sendDispatcher.close()
    }

    companion object {
        private const val MAX_PENDING_AUDIO_FRAMES = 6
        private const val VIDEO_POLL_MS = 8L
    }
}
