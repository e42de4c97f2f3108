/*
 * Bound two-argument reference to ChatViewModel.showVideoPlayer; both strings are passed in order,
 * and the second may be null and is forwarded as is.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowVideoPlayerReference(receiver: Any) :
    FunctionReferenceImpl(2, receiver, ChatViewModel::class.java, "showVideoPlayer", "showVideoPlayer(Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function2<String, String?, Unit> {
    override fun invoke(p1: String, p2: String?) {
        (this.receiver as ChatViewModel).showVideoPlayer(p1, p2)
    }
}
