/*
 * Packages the start of voice recording as a no-argument callback for UI code expecting () ->
 * Unit. It captures the context, view model, permission launcher and pending-voice flag once, at
 * construction.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Reference to a local function, so the owner is the Kotlin placeholder class.
internal class BeginVoiceRecordingAction(
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingVoiceAfterPermission: MutableState<Boolean>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "beginVoiceRecording",
    "ChatScreen\$beginVoiceRecording(Landroid/content/Context;Lcom/beldalor/ui/ChatViewModel;Landroidx/activity/compose/ManagedActivityResultLauncher;Landroidx/compose/runtime/MutableState;)V",
    0
), Function0<Unit> {
    /**
     * Arity 0 in the superclass call matches Function0, so callers pass nothing and all four
     * arguments come from the captured fields on every call.
     */
    override fun invoke() {
        beginVoiceRecording(context, viewModel, recordPermissionLauncher, pendingVoiceAfterPermission)
    }
}
