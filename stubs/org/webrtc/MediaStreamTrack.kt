/*
 * Stand-in for the org.webrtc tracks, sources and camera capture (the WebRTC Android library).
 * Only the members the app calls: tracks carry their id into the SDP; no media flows, so muting,
 * sinks and capture have nothing to act on. Camera2Enumerator lists the cameras that Android's
 * CameraManager reports.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

abstract class MediaStreamTrack internal constructor(internal val id: String) {
    fun setEnabled(enabled: Boolean): Boolean = true

    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    fun addSink(sink: VideoSink) {}

    fun removeSink(sink: VideoSink) {}
}

/** Receives a track's frames; none flow here. */
interface VideoSink

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}

    fun dispose() {}
}

/** Takes a capturer's frames; none flow here. */
interface CapturerObserver

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? =
            SurfaceTextureHelper()
    }
}

class Camera2Enumerator(context: Context) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String> get() = cameraManager.cameraIdList

    fun isFrontFacing(deviceName: String): Boolean =
        cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer = CameraVideoCapturer()
}

class CameraVideoCapturer internal constructor() {
    val isScreencast: Boolean = false

    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}

    fun startCapture(width: Int, height: Int, framerate: Int) {}

    fun stopCapture() {}

    fun dispose() {}

    interface CameraEventsHandler
}
