package com.beldalor.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * lastIndex is size - 1; five items scroll to index 4. An empty list has no last item, so nothing
 * scrolls.
 */
internal suspend fun scrollToLastItem(listState: LazyListState, chatListItems: List<ChatListItem>) {
    if (chatListItems.isNotEmpty()) {
        listState.animateScrollToItem(chatListItems.lastIndex)
    }
}
