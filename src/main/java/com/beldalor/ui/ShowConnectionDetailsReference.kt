/*
 * Bound reference to ChatViewModel.showConnectionDetails, exposed as a Function0. The name and
 * signature strings given to the superclass match that no-argument method.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowConnectionDetailsReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "showConnectionDetails", "showConnectionDetails()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChatViewModel).showConnectionDetails()
    }
}
