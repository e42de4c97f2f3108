/*
 * Binds SettingsViewModel.copyPublicKey to a receiver as a no-argument function; the receiver is
 * cast on every invoke, not at construction.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CopyPublicKeyRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "copyPublicKey", "copyPublicKey()V", 0), () -> Unit {
    override fun invoke() = (receiver as SettingsViewModel).copyPublicKey()
}
