/*
 * Case-insensitive substring search over direct and group messages. Both matchers trim the query
 * and accept every message when it is blank. filterMessages trims once, returns the same list when
 * the query is blank, and otherwise filters with a caller-supplied matcher such as matchesMessage.
 */
package com.beldalor.ui

import com.beldalor.data.db.GroupMessageEntity
import com.beldalor.data.db.MessageEntity

object ChatSearch {
    fun matchesMessage(message: MessageEntity, query: String): Boolean {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) return true
        // A null attachment name or reply preview gives null here, so == true treats it as no
        // match.
        return message.text.contains(normalizedQuery, ignoreCase = true) ||
            message.attachmentName?.contains(normalizedQuery, ignoreCase = true) == true ||
            message.replyPreview?.contains(normalizedQuery, ignoreCase = true) == true
    }

    fun matchesGroupMessage(message: GroupMessageEntity, query: String): Boolean {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) return true
        // Group messages also match on sender name, so the query "ann" finds sender "Anna".
        return message.text.contains(normalizedQuery, ignoreCase = true) ||
            message.senderName.contains(normalizedQuery, ignoreCase = true) ||
            message.attachmentName?.contains(normalizedQuery, ignoreCase = true) == true ||
            message.replyPreview?.contains(normalizedQuery, ignoreCase = true) == true
    }

    fun <T> filterMessages(
        messages: List<T>,
        query: String,
        matcher: (T, String) -> Boolean
    ): List<T> {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) return messages
        return messages.filter { message -> matcher(message, normalizedQuery) }
    }
}
