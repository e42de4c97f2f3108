/*
 * Compose views for a call screen. WebRTC video tracks are drawn into a SurfaceViewRenderer hosted
 * by AndroidView. JPEG frames are decoded into bitmaps and shown as images. A stats overlay lists
 * connection counters as text. The renderer becomes a sink of the track when its view is created
 * and stops being one when the view is released, so that track must stay usable for the view's
 * whole lifetime.
 */
package com.beldalor.call

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.beldalor.R
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Renders a WebRTC video track; on release the renderer is detached from the track and released.
 */
@Composable
fun RemoteVideoView(
    videoTrack: VideoTrack?,
    eglBase: EglBase,
    modifier: Modifier = Modifier.fillMaxSize(),
    mirror: Boolean = false,
) {
    // A null track composes nothing; a renderer shown for an earlier track leaves composition and
    // goes through onRelease.
    if (videoTrack == null) return
    // The EGL context is read once per EglBase instance, not on every recomposition.
    val eglContext = remember(eglBase) { eglBase.eglBaseContext }
    // The factory runs only once per view, so keying on the track is what lets a new track get a
    // renderer. A changed track disposes the old view, which removes its sink, and then builds a
    // fresh renderer attached to the new track.
    key(videoTrack) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // The renderer is initialised before it is added as a sink. Null means no
                // renderer-events listener is registered.
                init(eglContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setMirror(mirror)
                setEnableHardwareScaler(true)
                // Frames flow from here until onRelease removes the sink. The factory applies only
                // the initial mirror flag; later changes arrive through update.
                videoTrack.addSink(this)
            }
        },
        update = { renderer ->
            renderer.setMirror(mirror)
        },
        onRelease = { renderer ->
            runCatching { videoTrack.removeSink(renderer) }
            renderer.release()
        },
    )
    }
}

@Composable
fun LocalVideoPreview(
    videoTrack: VideoTrack?,
    eglBase: EglBase,
    modifier: Modifier = Modifier,
) {
    // Calls the same path with mirroring forced on, so a null track again shows nothing.
    RemoteVideoView(
        videoTrack = videoTrack,
        eglBase = eglBase,
        modifier = modifier,
        mirror = true,
    )
}

@Composable
fun TorVideoJpegView(
    jpeg: ByteArray?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    // The decode is redone only when the array reference changes. If the bytes cannot be decoded,
    // decodeByteArray returns null and nothing is drawn, the same as for a null jpeg.
    val bitmap = remember(jpeg) {
        jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } ?: return
    // Keyed on the bitmap, so a replaced or departing bitmap is recycled once a new decode
    // supersedes it or the view leaves composition.
    DisposableEffect(bitmap) {
        onDispose {
            bitmap.recycle()
        }
    }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = modifier.graphicsLayer {
            // A negative horizontal scale flips the image about the layer's default centre origin,
            // so it stays in place.
            if (mirror) scaleX = -1f
        },
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun CallStatsOverlay(
    stats: CallConnectionStats?,
    modifier: Modifier = Modifier,
) {
    // Without stats the overlay is not drawn at all.
    if (stats == null) return
    val context = LocalContext.current
    val transportState = if (stats.transportConnected) {
        stringResource(R.string.call_stats_transport_connected)
    } else {
        stringResource(R.string.call_stats_transport_disconnected)
    }
    Column(
        modifier = modifier
            .background(
                color = Color.Black.copy(alpha = 0.62f),
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.call_stats_title),
            color = Color.White,
            fontSize = 11.sp,
        )
        Text(
            text = stringResource(R.string.call_stats_path, stats.mediaPathLabel),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 10.sp,
        )
        // The quality line appears only when video is on and a label exists; targetFps fills the
        // second format slot.
        if (stats.videoEnabled && stats.videoQualityLabel != null) {
            Text(
                text = stringResource(R.string.call_stats_quality, stats.videoQualityLabel, stats.targetFps),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 10.sp,
            )
        }
        Text(
            text = stringResource(R.string.call_stats_transport, transportState),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 10.sp,
        )
        Text(
            text = stringResource(R.string.call_stats_audio, stats.audioRxFrames, stats.audioDecodeFails),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 10.sp,
        )
        Text(
            text = stringResource(R.string.call_stats_jitter, stats.jitterBuffered),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 10.sp,
        )
        if (stats.videoEnabled) {
            // When a resolution is missing, the call_path_unknown string is shown in its place,
            // for both the sent and the received line.
            Text(
                text = stringResource(
                    R.string.call_stats_video_tx,
                    stats.videoTxFrames,
                    stats.videoTxResolution ?: stringResource(R.string.call_path_unknown),
                    stats.lastVideoTxBytes,
                ),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 10.sp,
            )
            Text(
                text = stringResource(
                    R.string.call_stats_video_rx,
                    stats.videoRxFrames,
                    stats.videoRxResolution ?: stringResource(R.string.call_path_unknown),
                    stats.lastVideoRxBytes,
                ),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 10.sp,
            )
        }
    }
}
