/*
 * Wraps a receiver as a no-argument function calling SettingsViewModel.copyFingerprint; any other
 * receiver type throws ClassCastException when invoked.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CopyFingerprintRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "copyFingerprint", "copyFingerprint()V", 0), () -> Unit {
    override fun invoke() = (receiver as SettingsViewModel).copyFingerprint()
}
