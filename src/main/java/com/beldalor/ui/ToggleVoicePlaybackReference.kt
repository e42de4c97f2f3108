/*
 * Bound one-argument reference to ChatViewModel.toggleVoicePlayback, taking the MessageEntity to
 * act on. invoke casts the stored receiver and forwards the message unchanged, so one instance can
 * serve any message passed in.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import com.beldalor.data.db.MessageEntity
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleVoicePlaybackReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "toggleVoicePlayback", "toggleVoicePlayback(Lcom/beldalor/data/db/MessageEntity;)V", 0),
    Function1<MessageEntity, Unit> {
    override fun invoke(p1: MessageEntity) {
        (this.receiver as ChatViewModel).toggleVoicePlayback(p1)
    }
}
