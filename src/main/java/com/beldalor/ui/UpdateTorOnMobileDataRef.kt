/*
 * Turns SettingsViewModel.updateTorOnMobileData into a (Boolean) -> Unit on the stored receiver,
 * passing the flag through unchanged and casting the receiver at each call.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateTorOnMobileDataRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "updateTorOnMobileData", "updateTorOnMobileData(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = (receiver as SettingsViewModel).updateTorOnMobileData(enabled)
}
