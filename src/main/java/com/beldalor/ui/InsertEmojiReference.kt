/*
 * Bound one-argument reference to ChatViewModel.insertEmoji; invoke forwards the emoji string
 * unchanged to the receiver passed at construction.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class InsertEmojiReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "insertEmoji", "insertEmoji(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        (this.receiver as ChatViewModel).insertEmoji(p1)
    }
}
