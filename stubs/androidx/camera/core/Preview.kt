/*
 * Stand-in for CameraX's androidx.camera.core.Preview and SurfaceRequest (camera-core). While
 * bound and streaming, the preview asks its surface provider for a surface and hands it back
 * (the result listener hears it) when streaming stops; nothing is drawn on it. Only the members
 * the app calls.
 */
package androidx.camera.core

import android.util.Size
import android.view.Surface
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Preview private constructor() : UseCase() {
    var targetRotation: Int = Surface.ROTATION_0
    private var surfaceProvider: SurfaceProvider? = null
    private var request: SurfaceRequest? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    override fun startStreaming(picture: File) {
        val provider = surfaceProvider ?: return
        provider.onSurfaceRequested(SurfaceRequest().also { request = it })
    }

    override fun stopStreaming() {
        request?.release()
        request = null
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        private var rotation = Surface.ROTATION_0

        fun setTargetResolution(resolution: Size): Builder = this

        fun setTargetRotation(rotation: Int): Builder = apply { this.rotation = rotation }

        fun build(): Preview = Preview().also { it.targetRotation = rotation }
    }
}

class SurfaceRequest internal constructor() {
    private var provided: Triple<Surface, Executor, Consumer<Result>>? = null

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        provided = Triple(surface, executor, resultListener)
    }

    /** The camera no longer uses the surface. */
    internal fun release() {
        val (surface, executor, listener) = provided ?: return
        provided = null
        executor.execute { listener.accept(Result(surface)) }
    }

    class Result internal constructor(val surface: Surface)
}
