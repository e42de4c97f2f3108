package com.beldalor.call

/** Shared mic → Opus → peer audio format. */
object VoiceCallAudioConfig {
    const val SAMPLE_RATE = 16_000
    const val FRAME_MS = 20
    /**
     * 16000 × 20 / 1000 = 320 samples per frame.
     */
    const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000
    /**
     * Two bytes per 16-bit mono sample gives 640 bytes.
     */
    const val FRAME_BYTES = FRAME_SAMPLES * 2
}
