/*
 * Wraps one Opus encoder and one Opus decoder for mono voice at the shared sample rate. Input PCM
 * is read as little-endian 16-bit samples and encoded one 20 ms frame at a time, and decoded
 * samples are written back in the same byte order. The decoder keeps the last packet it decoded
 * successfully, so each instance holds state for a single incoming stream and should not be shared
 * between peers.
 */
package com.beldalor.call

import com.beldalor.call.VoiceCallAudioConfig.FRAME_BYTES
import com.beldalor.call.VoiceCallAudioConfig.FRAME_SAMPLES
import com.beldalor.call.VoiceCallAudioConfig.SAMPLE_RATE
import com.beldalor.util.MeshLog
import io.github.jaredmdobson.OpusApplication
import io.github.jaredmdobson.OpusDecoder
import io.github.jaredmdobson.OpusEncoder
import io.github.jaredmdobson.OpusSignal
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus for voice calls: mono 16 kHz PCM frames in, Opus packets out and back.
 */
class OpusVoiceCodec(bitrate: Int = BITRATE_TOR) {

    /**
     * The encoder is tuned for speech at the chosen bitrate, and in-band FEC is requested where
     * the library allows it.
     */
    private val encoder = OpusEncoder(
        SAMPLE_RATE,
        1,
        OpusApplication.OPUS_APPLICATION_VOIP
    ).apply {
        setBitrate(bitrate)
        setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
        try {
            setUseInbandFEC(true)
        } catch (_: Exception) {
            /* FEC optional */
        }
    }

    private val decoder = OpusDecoder(SAMPLE_RATE, 1)
    private var lastReceivedPacket: ByteArray? = null

    /**
     * Encodes exactly one frame: input shorter than FRAME_BYTES (320 samples × 2 = 640 bytes)
     * gives null, and bytes past the first frame are ignored. A zero-length result or an exception
     * also gives null.
     */
    fun encode(pcm: ByteArray): ByteArray? {
        if (pcm.size < FRAME_BYTES) return null
        return try {
            val shorts = bytesToShorts(pcm, FRAME_SAMPLES)
            // 512 bytes is ample: at 16 kbps a 20 ms frame is about 16000 × 0.02 / 8 = 40 bytes.
            val out = ByteArray(512)
            val len = encoder.encode(shorts, 0, FRAME_SAMPLES, out, 0, out.size)
            if (len > 0) out.copyOf(len) else null
        } catch (e: Exception) {
            MeshLog.e("Opus encode failed", e)
            null
        }
    }

    fun decode(packet: ByteArray): ByteArray? {
        // lastReceivedPacket changes only after a successful decode, so the fallback runs only
        // after a good packet, and yields nothing before the first one.
        if (packet.isEmpty()) return null
        // On a failed decode, fall back to loss concealment for the missing frame
        return decodePacket(packet, decodeFec = false)?.also { lastReceivedPacket = packet }
            ?: lastReceivedPacket?.let { decodePacket(ByteArray(0), decodeFec = false) }
    }

    /**
     * The output buffer holds at most FRAME_SAMPLES samples, and the result is two bytes per
     * decoded sample. A count of zero or less, or an exception, gives null; errors are logged only
     * when decodeFec is false.
     */
    private fun decodePacket(packet: ByteArray, decodeFec: Boolean): ByteArray? {
        return try {
            val pcm = ShortArray(FRAME_SAMPLES)
            val samples = decoder.decode(packet, 0, packet.size, pcm, 0, FRAME_SAMPLES, decodeFec)
            if (samples > 0) shortsToBytes(pcm, samples) else null
        } catch (e: Exception) {
            if (!decodeFec) MeshLog.e("Opus decode failed", e)
            null
        }
    }

    /**
     * Reads the first sampleCount samples from the start of pcm; encode checks the length before
     * calling this.
     */
    private fun bytesToShorts(pcm: ByteArray, sampleCount: Int): ShortArray {
        val shorts = ShortArray(sampleCount)
        val bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until sampleCount) {
            shorts[i] = bb.short
        }
        return shorts
    }

    private fun shortsToBytes(pcm: ShortArray, sampleCount: Int): ByteArray {
        val out = ByteArray(sampleCount * 2)
        val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until sampleCount) {
            bb.putShort(pcm[i])
        }
        return out
    }

    /**
     * Bitrates are in bits per second; the constructor defaults to BITRATE_TOR.
     */
    companion object {
        const val BITRATE_TOR = 16_000
        const val BITRATE_LAN = 28_000
    }
}
