/*
 * Stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core): the picture camera
 * (see ProcessCameraProvider) has both lenses, and both see the same picture.
 */
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_FRONT_CAMERA = CameraSelector()
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
