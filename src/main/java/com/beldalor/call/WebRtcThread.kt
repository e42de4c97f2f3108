/*
 * Moves work onto the main looper's thread: run executes inline when already on it and otherwise
 * posts, while runSuspend always posts, even from that thread.
 */
package com.beldalor.call

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object WebRtcThread {
    private val handler = Handler(Looper.getMainLooper())

    fun run(block: () -> Unit) {
        if (Looper.myLooper() == handler.looper) {
            block()
        } else {
            handler.post(block)
        }
    }

    suspend fun <T> runSuspend(block: () -> T): T =
        suspendCoroutine { continuation ->
            handler.post {
                try {
                    continuation.resume(block())
                } catch (throwable: Throwable) {
                    // The block's exception resurfaces in the suspended caller.
                    continuation.resumeWithException(throwable)
                }
            }
        }
}
