/*
 * Binds SettingsViewModel.updateNickname to a receiver as a (String) -> Unit, forwarding each
 * string unchanged; the receiver is cast per call.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateNicknameRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "updateNickname", "updateNickname(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) = (receiver as SettingsViewModel).updateNickname(value)
}
