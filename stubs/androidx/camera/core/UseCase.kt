/*
 * Stand-in for CameraX's androidx.camera.core.UseCase (camera-core): what a camera binding
 * streams to. See androidx.camera.lifecycle.ProcessCameraProvider for the picture camera.
 */
package androidx.camera.core

import java.io.File

abstract class UseCase internal constructor() {
    /** The bound camera, which sees [picture], starts streaming to this use case. */
    internal abstract fun startStreaming(picture: File)

    internal abstract fun stopStreaming()
}

