/*
 * Stand-in for CameraX's androidx.camera.view.PreviewView (camera-view): the view that shows a
 * Preview use case. The picture camera (see androidx.camera.lifecycle.ProcessCameraProvider)
 * draws nothing on a preview surface, so this view takes the preview's surface requests and stays
 * empty. Only the members the app calls.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
}
