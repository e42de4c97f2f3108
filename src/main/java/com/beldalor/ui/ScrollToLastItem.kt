package com.beldalor.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * lastIndex is size - 1; five items scroll to index 4. An empty list gives -1.
 */
internal suspend fun scrollToLastItem(listState: LazyListState, chatListItems: List<ChatListItem>) {
    listState.animateScrollToItem(chatListItems.lastIndex)
}
