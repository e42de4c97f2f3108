/*
 * Bound one-argument reference to ChatViewModel.updateInput that fits a Function1<TextFieldValue,
 * Unit> slot; each TextFieldValue passed to invoke, with its text and selection, goes to the view
 * model unchanged.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateInputReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "updateInput", "updateInput(Landroidx/compose/ui/text/input/TextFieldValue;)V", 0),
    Function1<TextFieldValue, Unit> {
    override fun invoke(p1: TextFieldValue) {
        (this.receiver as ChatViewModel).updateInput(p1)
    }
}
