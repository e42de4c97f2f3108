/*
 * Bound reference to ChatViewModel.nextSearchMatch, usable wherever a no-argument callback is
 * expected; invoke calls it on the constructor's receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NextSearchMatchReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "nextSearchMatch", "nextSearchMatch()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChatViewModel).nextSearchMatch()
    }
}
