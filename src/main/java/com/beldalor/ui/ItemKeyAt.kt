/*
 * Turns a per-item key function into an index-based one over the given list.
 */
package com.beldalor.ui

class ItemKeyAt(
    private val key: Function1<ChatListItem, Any>,
    private val items: List<ChatListItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
