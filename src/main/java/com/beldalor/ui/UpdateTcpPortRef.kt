/*
 * Exposes SettingsViewModel.updateTcpPort as a (String) -> Unit bound to the receiver; the string
 * is forwarded as is, with no parsing or checks here.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateTcpPortRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "updateTcpPort", "updateTcpPort(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) = (receiver as SettingsViewModel).updateTcpPort(value)
}
