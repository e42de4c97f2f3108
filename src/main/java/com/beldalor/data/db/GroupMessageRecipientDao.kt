package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupMessageRecipientDao {
    /**
     * REPLACE overwrites a conflicting row outright, so re-inserting a recipient resets its status
     * and retry fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecipient(recipient: GroupMessageRecipientEntity)

    @Query("SELECT * FROM group_message_recipients WHERE groupId = :groupId AND clientMessageId = :clientMessageId ORDER BY recipientContactId ASC")
    suspend fun getRecipients(groupId: String, clientMessageId: String): List<GroupMessageRecipientEntity>

    /**
     * A null nextRetryAt counts as due now; ACKED, FAILED and SKIPPED rows are never returned.
     */
    @Query("SELECT * FROM group_message_recipients WHERE groupId = :groupId AND clientMessageId = :clientMessageId AND status NOT IN ('ACKED','FAILED','SKIPPED') AND (nextRetryAt IS NULL OR nextRetryAt <= :now) ORDER BY recipientContactId ASC")
    suspend fun getPendingDeliveries(groupId: String, clientMessageId: String, now: Long): List<GroupMessageRecipientEntity>

    /**
     * One row per message with any due recipient, longest-idle first.
     */
    @Query("SELECT groupId, clientMessageId FROM group_message_recipients WHERE status NOT IN ('ACKED','FAILED','SKIPPED') AND (nextRetryAt IS NULL OR nextRetryAt <= :now) GROUP BY groupId, clientMessageId ORDER BY MIN(updatedAt) ASC")
    suspend fun getAllPending(now: Long): List<GroupPendingRow>

    /**
     * strftime('%s') has whole-second resolution, so updatedAt is always a multiple of 1000 and
     * uses the database clock, not the caller's now.
     */
    @Query("UPDATE group_message_recipients SET status = :status, updatedAt = strftime('%s','now') * 1000 WHERE groupId = :groupId AND clientMessageId = :clientMessageId AND recipientContactId = :recipientContactId")
    suspend fun updateStatus(groupId: String, clientMessageId: String, recipientContactId: Long, status: String)

    @Query("UPDATE group_message_recipients SET retryCount = retryCount + 1, nextRetryAt = :nextRetryAt, updatedAt = strftime('%s','now') * 1000 WHERE groupId = :groupId AND clientMessageId = :clientMessageId AND recipientContactId = :recipientContactId")
    suspend fun markRetry(groupId: String, clientMessageId: String, recipientContactId: Long, nextRetryAt: Long)
}
