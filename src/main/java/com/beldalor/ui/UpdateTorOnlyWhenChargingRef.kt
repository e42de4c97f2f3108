/*
 * Wraps SettingsViewModel.updateTorOnlyWhenCharging as a one-argument Boolean function bound to
 * the receiver; a receiver of another type fails with ClassCastException only when invoked.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateTorOnlyWhenChargingRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "updateTorOnlyWhenCharging", "updateTorOnlyWhenCharging(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = (receiver as SettingsViewModel).updateTorOnlyWhenCharging(enabled)
}
