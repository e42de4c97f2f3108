/*
 * Stand-in for org.webrtc.audio.JavaAudioDeviceModule (the WebRTC Android library). The real
 * module records and plays through the audio device; no media flows here. Only the members the
 * app calls.
 */
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(enable: Boolean): Builder = this

        fun setUseHardwareNoiseSuppressor(enable: Boolean): Builder = this

        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        fun builder(context: Context): Builder = Builder()
    }
}
