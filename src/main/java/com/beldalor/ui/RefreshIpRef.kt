/*
 * Makes SettingsViewModel.refreshIp callable as a () -> Unit on the stored receiver, casting it at
 * each call.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshIpRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "refreshIp", "refreshIp()V", 0), () -> Unit {
    override fun invoke() = (receiver as SettingsViewModel).refreshIp()
}
