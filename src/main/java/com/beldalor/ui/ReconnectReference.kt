/*
 * Bound no-argument reference to ChatViewModel.reconnect; each invoke calls reconnect once on the
 * receiver given at construction.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReconnectReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "reconnect", "reconnect()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChatViewModel).reconnect()
    }
}
