/*
 * Bound no-argument reference to ChatViewModel.sendMessage; invoke passes nothing, matching the
 * ()V signature string given to the superclass.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SendMessageReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "sendMessage", "sendMessage()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChatViewModel).sendMessage()
    }
}
