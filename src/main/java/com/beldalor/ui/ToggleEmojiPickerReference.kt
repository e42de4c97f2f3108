/*
 * Bound no-argument reference to ChatViewModel.toggleEmojiPicker; every invoke calls it once on
 * the receiver, which must be a ChatViewModel for the cast to succeed.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleEmojiPickerReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "toggleEmojiPicker", "toggleEmojiPicker()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChatViewModel).toggleEmojiPicker()
    }
}
