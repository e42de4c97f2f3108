/*
 * Lets SettingsViewModel.showQr be passed as a no-argument callback bound to the receiver, which
 * is cast when invoked.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowQrRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "showQr", "showQr()V", 0), () -> Unit {
    override fun invoke() = (receiver as SettingsViewModel).showQr()
}
