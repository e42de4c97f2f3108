/*
 * Binds SettingsViewModel.updateTorProxyEnabled to the receiver as a (Boolean) -> Unit; the
 * receiver's type is checked only by the cast on each invoke.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateTorProxyEnabledRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "updateTorProxyEnabled", "updateTorProxyEnabled(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = (receiver as SettingsViewModel).updateTorProxyEnabled(enabled)
}
