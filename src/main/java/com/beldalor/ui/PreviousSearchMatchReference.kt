/*
 * Bound reference to ChatViewModel.previousSearchMatch as a no-argument callback; the receiver
 * passed in must be a ChatViewModel, or the cast in invoke fails.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PreviousSearchMatchReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "previousSearchMatch", "previousSearchMatch()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChatViewModel).previousSearchMatch()
    }
}
