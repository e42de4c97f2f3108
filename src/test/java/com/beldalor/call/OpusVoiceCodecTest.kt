package com.beldalor.call

import android.app.Application
import com.beldalor.call.VoiceCallAudioConfig.FRAME_BYTES
import com.beldalor.call.VoiceCallAudioConfig.FRAME_SAMPLES
import com.beldalor.call.VoiceCallAudioConfig.SAMPLE_RATE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: these classes need only a Context, not the whole app with its network.
@Config(application = Application::class)
class OpusVoiceCodecTest {
    @Test
    fun toneFrameDecodesBackToSimilarEnergy() {
        val codec = OpusVoiceCodec(OpusVoiceCodec.BITRATE_LAN)
        var packet = ByteArray(0)
        var decoded = ByteArray(0)
        // A few frames of one steady tone first, so the codec's look-ahead holds tone too.
        for (index in 0 until 5) {
            packet = codec.encode(toneFrame(index))!!
            decoded = codec.decode(packet)!!
        }
        assertTrue(packet.size < FRAME_BYTES)
        assertEquals(FRAME_BYTES, decoded.size)
        val ratio = energy(decoded) / energy(toneFrame(4))
        assertTrue("energy ratio $ratio", ratio in 0.5..1.5)
    }

    /** Frame [index] of a continuous 440 Hz tone, 16-bit little-endian mono. */
    private fun toneFrame(index: Int): ByteArray {
        val buffer = ByteBuffer.allocate(FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until FRAME_SAMPLES) {
            val t = (index * FRAME_SAMPLES + i).toDouble() / SAMPLE_RATE
            buffer.putShort((8000 * sin(2 * PI * 440 * t)).toInt().toShort())
        }
        return buffer.array()
    }

    private fun energy(pcm: ByteArray): Double {
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var sum = 0.0
        while (samples.hasRemaining()) {
            val s = samples.get().toDouble()
            sum += s * s
        }
        return sum / (pcm.size / 2)
    }
}
