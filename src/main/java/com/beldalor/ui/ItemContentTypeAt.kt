/*
 * Adapts a per-item content-type function to index lookups over a fixed item list.
 */
package com.beldalor.ui

class ItemContentTypeAt(
    private val contentType: Function1<ChatListItem, Any?>,
    private val items: List<ChatListItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
