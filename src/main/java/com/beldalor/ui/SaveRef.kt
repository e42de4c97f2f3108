/*
 * Wraps SettingsViewModel.save as a zero-argument function; invoking it with a
 * non-SettingsViewModel receiver throws ClassCastException.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SaveRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "save", "save()V", 0), () -> Unit {
    override fun invoke() = (receiver as SettingsViewModel).save()
}
