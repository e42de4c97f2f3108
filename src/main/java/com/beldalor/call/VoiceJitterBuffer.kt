package com.beldalor.call

import com.beldalor.util.MeshLog
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Jitter buffer that reorders 20ms voice frames by monotonic [seq], feeds a
 * steady output clock, and synthesizes PLC (repeat last good frame, then
 * silence) when a frame is late or missing.
 *
 * Push-side resync: when a seq arrives far ahead of the play head (beyond
 * [gapResyncThreshold]) because intermediate frames were lost in transit, the
 * play head snaps forward instead of running PLC 1:1 across a multi-second gap.
 */
class VoiceJitterBuffer(
    private val frameBytes: Int,
    private val scope: CoroutineScope,
    private val onFrame: (ByteArray) -> Unit,
    private val initialBufferFrames: Int = DEFAULT_INITIAL_BUFFER_FRAMES,
    private val maxBufferFrames: Int = DEFAULT_MAX_BUFFER_FRAMES,
    private val gapResyncThreshold: Int = DEFAULT_GAP_RESYNC_THRESHOLD
) {
    companion object {
        /** Direct dial/LAN: low buffers. */
        const val LAN_INITIAL_BUFFER_FRAMES = 2
        const val LAN_MAX_BUFFER_FRAMES = 10

        /** Tor-routed path: deeper prebuffer because frames arrive in bursts. */
        const val TOR_INITIAL_BUFFER_FRAMES = 6
        const val TOR_MAX_BUFFER_FRAMES = 20
        /** Push-side forward-gap resync threshold for Tor-routed sessions. */
        const val TOR_GAP_RESYNC_THRESHOLD = 120
        const val DEFAULT_INITIAL_BUFFER_FRAMES = 2
        const val DEFAULT_MAX_BUFFER_FRAMES = 12
        /** Push-side forward-gap resync threshold in frames. */
        private const val DEFAULT_GAP_RESYNC_THRESHOLD = 50
        /** Frames kept behind the newest one when the buffer overflows. */
        private const val PREBUFFER_FRAMES = 2
        /** Beyond this many missed frames in a row, stop repeating and go silent. */
        private const val MAX_PLC_FRAMES = 5
        /** Consecutive misses after which playout jumps to the earliest pending frame. */
        private const val LATE_JUMP_THRESHOLD = 8
    }

    private val pending = TreeMap<Int, ByteArray>()
    private var nextSeq: Int? = null
    private var started = false
    private var consecutiveLoss = 0
    private var lastGoodFrame: ByteArray? = null
    private var playoutJob: Job? = null
    private val pushLock = ReentrantLock()

    fun start() {
        // Clears any previous loop and state, so a restart never runs two playout loops.
        stop()
        playoutJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                pushLock.withLock { if (isActive) tick() }
                delay(20L)
            }
        }
    }

    fun push(seq: Int, pcm: ByteArray) {
        pushLock.withLock {
            val positionSeq = nextSeq
            if (started && positionSeq != null) {
                // Frames behind the head were already played or concealed, so a late copy is
                // dropped.
                if (seq < positionSeq) return@withLock
                val gap = seq - positionSeq
                // Measured from the play head before this frame is stored. With the default of 50,
                // head 100 and seq 151 cause a resync, but seq 150 does not.
                if (gap > gapResyncThreshold) {
                    // Large forward gap: snap play head to this frame rather than
                    // injecting a huge PLC buffer. Drop the stale `pending` tail
                    // that can no longer be played in order anyway.
                    MeshLog.i(
                        "VoiceJitterBuffer: forward resync $positionSeq -> $seq " +
                            "(ahead $gap)"
                    )
                    pending.clear()
                    nextSeq = seq
                    consecutiveLoss = 0
                }
            }
            pending[seq] = pcm
            if (!started && pending.size >= initialBufferFrames) {
                // Starts from the lowest buffered seq, not the first arrival, so a reordered
                // prebuffer still plays in order.
                nextSeq = pending.firstKey()
                started = true
            }
            val liveSeq = nextSeq
            if (started && liveSeq != null && pending.isNotEmpty()) {
                val last = pending.lastKey()
                if (last - liveSeq > maxBufferFrames) {
                    // Trims overflow to the newest frames. With head 10, newest 25 and max 12, 15
                    // exceeds 12, so the head moves to 23 and plays 23..25. It never moves
                    // backward.
                    nextSeq = (last - PREBUFFER_FRAMES).coerceAtLeast(liveSeq)
                }
            }
        }
    }

    private fun tick() {
        val expected = nextSeq ?: return
        if (!started) {
            return
        }
        val real = pending.remove(expected)
        if (real != null) {
            lastGoodFrame = real
            consecutiveLoss = 0
            onFrame(real)
        } else {
            consecutiveLoss++
            if (consecutiveLoss >= LATE_JUMP_THRESHOLD && pending.isNotEmpty()) {
                val first = pending.firstKey()
                if (first > expected) {
                    MeshLog.i(
                        "VoiceJitterBuffer: late jump $expected -> $first " +
                            "(loss=$consecutiveLoss)"
                    )
                    nextSeq = first
                    consecutiveLoss = 0
                    // This tick emits nothing, and the next tick plays the frame it jumped to.
                    return
                }
            }
            onFrame(
                if (consecutiveLoss <= MAX_PLC_FRAMES && lastGoodFrame != null) {
                    lastGoodFrame!!
                } else {
                    ByteArray(frameBytes)
                }
            )
        }
        // The head advances on a miss too, so one frame is output per 20ms tick.
        nextSeq = expected + 1
    }

    fun pendingFrameCount(): Int = pushLock.withLock { pending.size }

    fun stop() {
        playoutJob?.cancel()
        playoutJob = null
        pushLock.withLock {
            pending.clear()
            nextSeq = null
            started = false
            lastGoodFrame = null
            consecutiveLoss = 0
        }
    }
}
