package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageAttachmentDao {
    @Insert
    suspend fun insertAll(items: List<MessageAttachmentEntity>)

    @Query("SELECT * FROM message_attachments WHERE messageId = :messageId ORDER BY sortOrder ASC")
    suspend fun getForMessage(messageId: Long): List<MessageAttachmentEntity>

    @Query("SELECT a.* FROM message_attachments a INNER JOIN messages m ON m.id = a.messageId WHERE m.contactId = :contactId ORDER BY a.messageId, a.sortOrder")
    fun observeForContact(contactId: Long): Flow<List<MessageAttachmentEntity>>

    @Query("DELETE FROM message_attachments WHERE messageId IN (SELECT id FROM messages WHERE contactId = :contactId)")
    suspend fun deleteForContact(contactId: Long)
}
