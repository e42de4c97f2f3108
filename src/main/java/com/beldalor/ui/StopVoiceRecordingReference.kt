/*
 * Bound one-argument reference to ChatViewModel.stopVoiceRecording; the Boolean given to invoke
 * reaches the view model unchanged, matching the (Z)V signature string.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StopVoiceRecordingReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "stopVoiceRecording", "stopVoiceRecording(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as ChatViewModel).stopVoiceRecording(p1)
    }
}
