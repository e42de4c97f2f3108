/*
 * Stand-in for org.webrtc.EglBase and the video renderer (the WebRTC Android library). The real
 * ones hold an EGL context and draw decoded frames; here no media flows, so the renderer is a
 * plain SurfaceView that stays empty. Only the members the app calls.
 */
package org.webrtc

import android.view.SurfaceView

class EglBase private constructor() {
    val eglBaseContext: Context = object : Context {}

    /** The shared rendering context that renderers and codec factories are given. */
    interface Context

    companion object {
        fun create(): EglBase = EglBase()
    }
}

class SurfaceViewRenderer(context: android.content.Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setMirror(mirror: Boolean) {}

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun release() {}
}

class RendererCommon private constructor() {
    interface RendererEvents

    enum class ScalingType { SCALE_ASPECT_FILL }
}
