/*
 * Shows a nearly opaque full-window dialog that plays a local video file once, with an optional
 * title overlay and a close button. The path from VideoPlayerPreview is turned into a URI through
 * the app's attachment storage. If the file is missing, a "cannot play" message takes the player's
 * place. AndroidView creates the VideoView once; it starts itself when prepared and is stopped
 * when the view is released.
 */
package com.beldalor.ui

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.beldalor.BeldaLorApp
import com.beldalor.R
import java.io.File

/** Dialog-fullscreen trình phát video (VideoView). */
@Composable
fun VideoPlayerDialog(preview: VideoPlayerPreview, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The cast requires the application to be BeldaLorApp and throws ClassCastException otherwise.
    val app = ctx.applicationContext as BeldaLorApp
    // Keyed on the path, so the File and URI are rebuilt only when a different video is shown, not
    // on every recomposition.
    val file = remember(preview.path) { File(preview.path) }
    val uri = remember(preview.path) {
        // The existence check reruns only when the path changes, so a file that appears later
        // still gives null until a new path is passed.
        if (file.exists()) app.attachmentStorage.uriForFile(file) else null
    }
    // With usePlatformDefaultWidth off, the content can span the whole window width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.95f))) {
            if (uri != null) {
                // The factory runs once, and there is no update block, so a later uri change never
                // reaches an existing VideoView; onRelease stops playback when the view leaves
                // composition.
                AndroidView(
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 8.dp),
                    factory = { c ->
                        VideoView(c).apply {
                            setVideoURI(uri)
                            // Playback begins only once the media is prepared, and with looping
                            // off it stops at the end.
                            setOnPreparedListener { mp ->
                                mp.isLooping = false
                                start()
                            }
                        }
                    },
                    onRelease = { it.stopPlayback() }
                )
            } else {
                Text(stringResource(R.string.video_cannot_play), color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            // The 56dp top padding keeps the title below the close button, and the 56dp end
            // padding keeps it clear of the button.
            preview.title?.let { t ->
                Text(
                    t,
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp, 56.dp, 56.dp)
                        .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
            // This calls the same onDismiss as a back press or an outside tap, so the caller
            // decides when the dialog goes away.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            ) {
                Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
            }
        }
    }
    DisposableEffect(Unit) { onDispose { } }
}
