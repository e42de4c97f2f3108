package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupMessageRecipientDao {
    /**
     * IGNORE keeps a conflicting row as it is, so re-inserting a recipient never resets its status
     * and retry fields.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRecipient(recipient: GroupMessageRecipientEntity)

    @Query("SELECT * FROM group_message_recipients WHERE groupId = :groupId AND clientMessageId = :clientMessageId ORDER BY recipientContactId ASC")
    suspend fun getRecipients(groupId: String, clientMessageId: String): List<GroupMessageRecipientEntity>

    /**
     * PENDING and FAILED rows whose nextRetryAt has come; markRetry sets FAILED for the next try.
     */
    @Query("SELECT * FROM group_message_recipients WHERE groupId = :groupId AND clientMessageId = :clientMessageId AND status IN ('PENDING', 'FAILED') AND nextRetryAt <= :now ORDER BY recipientContactId ASC")
    suspend fun getPendingDeliveries(groupId: String, clientMessageId: String, now: Long): List<GroupMessageRecipientEntity>

    /**
     * One row per message with any due recipient.
     */
    @Query("SELECT DISTINCT groupId, clientMessageId FROM group_message_recipients WHERE status IN ('PENDING', 'FAILED') AND nextRetryAt <= :now")
    suspend fun getAllPending(now: Long): List<GroupPendingRow>

    @Query("UPDATE group_message_recipients SET status = :status WHERE groupId = :groupId AND clientMessageId = :clientMessageId AND recipientContactId = :recipientContactId")
    suspend fun updateStatus(groupId: String, clientMessageId: String, recipientContactId: Long, status: String)

    @Query("UPDATE group_message_recipients SET status = 'FAILED', retryCount = retryCount + 1, nextRetryAt = :nextRetryAt WHERE groupId = :groupId AND clientMessageId = :clientMessageId AND recipientContactId = :recipientContactId")
    suspend fun markRetry(groupId: String, clientMessageId: String, recipientContactId: Long, nextRetryAt: Long)
}
