/*
 * A chat list row identified by key, with an optional message and an optional date label.
 */
package com.beldalor.ui

import com.beldalor.data.db.MessageEntity

data class ChatListItem(
    val key: String,
    val message: MessageEntity? = null,
    val dateLabel: String? = null
)
