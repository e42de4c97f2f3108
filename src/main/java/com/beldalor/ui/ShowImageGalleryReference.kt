/*
 * Bound two-argument reference to ChatViewModel.showImageGallery; invoke passes the string list
 * and the Int unchanged and in order, and arity 2 matches Function2.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.beldalor.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowImageGalleryReference(receiver: Any) :
    FunctionReferenceImpl(2, receiver, ChatViewModel::class.java, "showImageGallery", "showImageGallery(Ljava/util/List;I)V", 0),
    Function2<List<String>, Int, Unit> {
    override fun invoke(p1: List<String>, p2: Int) {
        (this.receiver as ChatViewModel).showImageGallery(p1, p2)
    }
}
