/*
 * Stand-in for org.webrtc.PeerConnectionFactory, its setup types and the SDP and ICE value types
 * (the WebRTC Android library). The real factory loads a native library and opens the audio
 * device; this one keeps only the members the app calls and creates the stand-in connections,
 * sources and tracks. No media flows.
 */
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor() {
    /**
     * Configuration is ignored and a connection is always returned; the library can return null
     * when creation fails.
     */
    fun createPeerConnection(
        configuration: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = VideoTrack(id)

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean): Builder = this

            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Options {
        var disableNetworkMonitor = false
    }

    class Builder internal constructor() {
        fun setOptions(options: Options): Builder = this

        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory): Builder = this

        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory): Builder = this

        fun setAudioDeviceModule(module: JavaAudioDeviceModule): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    companion object {
        @Volatile
        private var initialized = false

        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        fun builder(): Builder = Builder()
    }
}

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class MediaConstraints {
    val mandatory = mutableListOf<KeyValuePair>()

    class KeyValuePair(val key: String, val value: String)
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)
