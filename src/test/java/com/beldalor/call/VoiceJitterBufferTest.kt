package com.beldalor.call

import android.app.Application
import com.beldalor.call.VoiceCallAudioConfig.FRAME_BYTES
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: these classes need only a Context, not the whole app with its network.
@Config(application = Application::class)
class VoiceJitterBufferTest {
    @Test
    fun reorderedFramesPlayInSequenceAndALostFrameIsConcealed() {
        val played = LinkedBlockingQueue<ByteArray>()
        val scope = CoroutineScope(SupervisorJob())
        val buffer = VoiceJitterBuffer(FRAME_BYTES, scope, { played.add(it) }, initialBufferFrames = 2)
        buffer.start()
        // 0 and 1, and 4 and 5, arrive swapped; 3 never arrives.
        for (seq in listOf(1, 0, 2, 5, 4)) buffer.push(seq, ByteArray(FRAME_BYTES) { seq.toByte() })
        val order = List(6) { played.poll(2, TimeUnit.SECONDS)!![0].toInt() }
        buffer.stop()
        scope.cancel()
        // The lost frame is concealed by repeating the last good one.
        assertEquals(listOf(0, 1, 2, 2, 4, 5), order)
    }
}
