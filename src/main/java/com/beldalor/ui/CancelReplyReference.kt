/*
 * Bound reference to ChatViewModel.cancelReply as a no-argument callback; each invoke casts the
 * stored receiver back and calls it.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelReplyReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "cancelReply", "cancelReply()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChatViewModel).cancelReply()
    }
}
