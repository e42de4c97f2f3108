/*
 * Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle). The
 * real provider drives the device's cameras through camera2; here the camera is a picture: the
 * system property beldalor.camera.image names an image file, and every lens sees that picture.
 * Without the property (or with no such file) there is no camera: hasCamera is false and binding
 * fails as CameraX's does. Bound use cases stream while their lifecycle is at least STARTED and
 * are unbound when it is destroyed. Only the members the app calls; used on the main thread.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class ProcessCameraProvider private constructor() {
    private val bindings = mutableListOf<Binding>()

    fun hasCamera(selector: CameraSelector): Boolean = cameraPicture() != null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val picture = cameraPicture() ?: throw IllegalArgumentException("No available camera can be found")
        val binding = Binding(owner, useCases.toList(), picture)
        bindings += binding
        owner.lifecycle.addObserver(binding)
    }

    fun unbindAll() {
        bindings.toList().forEach { it.unbind() }
    }

    private inner class Binding(
        private val owner: LifecycleOwner,
        private val useCases: List<UseCase>,
        private val picture: File,
    ) : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> useCases.forEach { it.startStreaming(picture) }
                Lifecycle.Event.ON_STOP -> useCases.forEach { it.stopStreaming() }
                Lifecycle.Event.ON_DESTROY -> unbind()
                else -> Unit
            }
        }

        fun unbind() {
            owner.lifecycle.removeObserver(this)
            useCases.forEach { it.stopStreaming() }
            bindings -= this
        }
    }

    companion object {
        private const val CAMERA_IMAGE_PROPERTY = "beldalor.camera.image"
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "ProcessCameraProvider"
            }

        private fun cameraPicture(): File? =
            System.getProperty(CAMERA_IMAGE_PROPERTY)?.let(::File)?.takeIf { it.isFile }
    }
}
