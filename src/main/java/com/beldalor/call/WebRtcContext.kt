/*
 * Lazily builds and caches a process-wide WebRTC PeerConnectionFactory, together with an EGL
 * context for the video encoder and decoder factories. ensureFactory runs creation on the main
 * looper, either directly or by posting to it and blocking the caller for up to 30 seconds.
 * createFactoryOnMain initializes the WebRTC library once, then builds an audio-only or
 * audio+video factory and stores it in a volatile field, so later calls get it back without
 * locking.
 */
package com.beldalor.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/** Shared WebRTC context for voice-only and video calls. */
object WebRtcContext {
    /**
     * Created when the object is first accessed and handed to the video encoder and decoder
     * factories.
     */
    val eglBase: EglBase = EglBase.create()

    private const val SDP_TIMEOUT_SEC = 30L

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false

    @Volatile
    private var audioFactory: PeerConnectionFactory? = null

    @Volatile
    private var avFactory: PeerConnectionFactory? = null

    /**
     * Creates the factory on the main thread, waiting for it when called from another thread.
     * The audio+video factory is always used.
     */
    fun ensureFactory(context: Context, withVideo: Boolean): PeerConnectionFactory {
        // withVideo is ignored, so every call takes the audio+video path.
        val useAvFactory = true
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return createFactoryOnMain(context, useAvFactory)
        }
        val latch = CountDownLatch(1)
        // Written on the main thread and read here after the latch; countDown happens-before a
        // successful await returns, which makes the writes visible.
        var result: PeerConnectionFactory? = null
        var error: Throwable? = null
        mainHandler.post {
            try {
                result = createFactoryOnMain(context, useAvFactory)
            } catch (e: Throwable) {
                error = e
            } finally {
                latch.countDown()
            }
        }
        // If the wait times out, both values may still be null, which gives the timeout exception;
        // the posted task can still finish later and cache the factory.
        latch.await(SDP_TIMEOUT_SEC, TimeUnit.SECONDS)
        error?.let { throw it }
        return result ?: throw IllegalStateException("PeerConnectionFactory init timeout")
    }

    private fun createFactoryOnMain(context: Context, withVideo: Boolean): PeerConnectionFactory {
        if (withVideo) {
            // Fast path without locking; the volatile fields make a factory stored by one thread
            // visible to the others.
            avFactory?.let { return it }
        } else {
            audioFactory?.let { return it }
        }
        synchronized(this) {
            // PeerConnectionFactory.initialize must run before any factory is built, and the flag
            // limits it to once per process.
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions(),
                )
                initialized = true
            }
            val adm = JavaAudioDeviceModule.builder(context.applicationContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            val options = PeerConnectionFactory.Options().apply {
                disableNetworkMonitor = true
            }
            return if (withVideo) {
                // Checked again under the lock in case another caller built the factory after the
                // fast-path read.
                avFactory ?: run {
                    val encoder = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
                    val decoder = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
                    PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setVideoEncoderFactory(encoder)
                        .setVideoDecoderFactory(decoder)
                        .setAudioDeviceModule(adm)
                        .createPeerConnectionFactory()
                        .also { avFactory = it }
                }
            } else {
                audioFactory ?: run {
                    PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(adm)
                        .createPeerConnectionFactory()
                        .also { audioFactory = it }
                }
            }
        }
    }
}
