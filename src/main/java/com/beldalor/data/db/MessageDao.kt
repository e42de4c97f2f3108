/*
 * Room data-access interface over the messages table, covering chat display, delivery and read
 * bookkeeping for outgoing and incoming rows, acknowledgement tracking, outbox retry selection,
 * and expiry. Whole rows go in through insert and update, while the @Query methods read or change
 * only a few columns. Flow-returning queries re-emit whenever Room sees the table change. Four
 * queries repeat the same outbox rule: status 'queued' or 'retry', or 'sending' older than
 * staleBefore, with nextRetryAt <= now; a change to that rule must be made in all four. Their
 * defaults are computed on each call.
 */
package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Returns the new row id; an entity with id 0 gets its id from the database, as the insert
     * adapter's nullif shows.
     */
    @Insert suspend fun insert(message: MessageEntity): Long
    @Update suspend fun update(message: MessageEntity)

    /**
     * Newest first and capped at 200, so a long conversation emits only its latest 200 rows.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId ORDER BY timestamp DESC LIMIT 200")
    fun observeForContact(contactId: Long): Flow<List<MessageEntity>>

    /**
     * Oldest first and capped at 500, so for a contact with more than 500 rows this returns the
     * oldest 500, not the newest.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId ORDER BY timestamp ASC LIMIT 500")
    suspend fun getAllForContact(contactId: Long): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun getById(id: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE contactId = :contactId AND clientMessageId = :clientMessageId")
    suspend fun getByClientMessageId(contactId: Long, clientMessageId: String): MessageEntity?

    @Query("UPDATE messages SET deliveryStatus = :status, receivedAtMs = CASE WHEN :receivedAtMs > 0 THEN :receivedAtMs ELSE receivedAtMs END WHERE clientMessageId = :clientMessageId AND isMine = 1 AND deliveryStatus != 'received' AND deliveryStatus != 'read'")
    suspend fun updateOutgoingDelivered(clientMessageId: String, status: String, receivedAtMs: Long)

    /**
     * Unlike updateOutgoingDelivered, this sets the status whatever it was, even 'received' or
     * 'read'. updateOutgoingDelivered skips those rows and keeps the old receivedAtMs when given 0
     * or less. Both match on clientMessageId across every contact.
     */
    @Query("UPDATE messages SET deliveryStatus = :status WHERE clientMessageId = :clientMessageId AND isMine = 1")
    suspend fun updateOutgoingStatus(clientMessageId: String, status: String)

    /**
     * Returns every matching incoming row, and an empty list when none match.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND isMine = 0 AND clientMessageId = :clientMessageId")
    suspend fun getIncomingByClientId(contactId: Long, clientMessageId: String): List<MessageEntity>

    /**
     * An incoming row counts as unread while its status is 'received', the same test used by the
     * unread counts and markAllIncomingRead.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND isMine = 0 AND deliveryStatus = 'received'")
    suspend fun getUnreadIncoming(contactId: Long): List<MessageEntity>

    /**
     * Same filter as getUnreadIncoming, narrowed to rows whose read ack is not yet recorded.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND isMine = 0 AND deliveryStatus = 'received' AND readAckSent = 0")
    suspend fun getIncomingWithClientId(contactId: Long): List<MessageEntity>

    /**
     * Gives each contact once, for text rows whose read ack is unrecorded and whose status is not
     * 'read'.
     */
    @Query("SELECT DISTINCT contactId FROM messages WHERE readAckSent = 0 AND deliveryStatus != 'read' AND messageType = 'text'")
    suspend fun getContactIdsWithPendingDeliveryAcks(): List<Long>

    /**
     * Unlike getPendingDeliveryAcks, this does not exclude rows already in status 'read'.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND isMine = 0 AND readAckSent = 0 AND messageType = 'text'")
    suspend fun getPendingDeliveryAcksForContact(contactId: Long): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE isMine = 0 AND readAckSent = 0 AND deliveryStatus != 'read' AND messageType = 'text'")
    suspend fun getPendingDeliveryAcks(): List<MessageEntity>

    /**
     * Sets both flags, so recording a read ack also records the delivery ack.
     */
    @Query("UPDATE messages SET readAckSent = 1, deliveryAckSent = 1 WHERE id = :id")
    suspend fun markReadAckSent(id: Long)

    /**
     * Matches on clientMessageId alone, so it affects rows of any contact and either direction.
     */
    @Query("UPDATE messages SET readAckSent = 1, deliveryAckSent = 1 WHERE clientMessageId = :clientMessageId")
    suspend fun markReadAckSentByClientId(clientMessageId: String)

    @Query("UPDATE messages SET deliveryAckSent = 1 WHERE clientMessageId = :clientMessageId")
    suspend fun markDeliveryAckSent(clientMessageId: String)

    /**
     * Returns every 'sending' row regardless of age, unlike the stale-only reset below.
     */
    @Query("SELECT * FROM messages WHERE isMine = 1 AND deliveryStatus = 'sending'")
    suspend fun getStuckOutgoing(): List<MessageEntity>

    // Messages left in 'sending' longer than 45 s are considered stale and re-queued.
    @Query("UPDATE messages SET deliveryStatus = 'queued', retryCount = retryCount + 1 WHERE isMine = 1 AND deliveryStatus = 'sending' AND timestamp < :staleBefore")
    suspend fun resetStaleSending(staleBefore: Long = System.currentTimeMillis() - 45_000L)

    /**
     * LIKE with a trailing % is a prefix match on the text.
     */
    @Query("SELECT * FROM messages WHERE isMine = 0 AND text LIKE '[MP-DEBUG] read-test:%'")
    suspend fun getDebugTestPending(): List<MessageEntity>

    /**
     * The default staleBefore is derived from the now argument. Example: now = 100000 gives
     * staleBefore = 55000, so a 'sending' row at timestamp 50000 with nextRetryAt 0 is returned
     * and one at 60000 is not. Selecting rows does not change their status.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND isMine = 1 AND (deliveryStatus IN ('queued','retry') OR (deliveryStatus = 'sending' AND timestamp < :staleBefore)) AND nextRetryAt <= :now ORDER BY timestamp ASC")
    suspend fun getOutgoingToSend(
        contactId: Long,
        now: Long = System.currentTimeMillis(),
        staleBefore: Long = now - 45_000L
    ): List<MessageEntity>

    /**
     * Same predicate as getOutgoingToSend, answered as a single boolean without loading rows.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE contactId = :contactId AND isMine = 1 AND (deliveryStatus IN ('queued','retry') OR (deliveryStatus = 'sending' AND timestamp < :staleBefore)) AND nextRetryAt <= :now)")
    suspend fun hasPendingOutbox(
        contactId: Long,
        now: Long = System.currentTimeMillis(),
        staleBefore: Long = now - 45_000L
    ): Boolean

    /**
     * Contacts with no eligible rows are absent; oldestPendingMs is the earliest eligible timestamp.
     */
    @Query("""
        SELECT contactId, MIN(timestamp) AS oldestPendingMs
        FROM messages
        WHERE isMine = 1
          AND (deliveryStatus IN ('queued','retry') OR (deliveryStatus = 'sending' AND timestamp < :staleBefore))
          AND nextRetryAt <= :now
        GROUP BY contactId
    """)
    /**
     * Room maps the contactId and oldestPendingMs columns onto PendingOutboxContactRow by name.
     */
    suspend fun getPendingOutboxContacts(
        now: Long = System.currentTimeMillis(),
        staleBefore: Long = now - 45_000L
    ): List<PendingOutboxContactRow>

    /**
     * Yields the same contacts as getPendingOutboxContacts, without the timestamp.
     */
    @Query("SELECT DISTINCT contactId FROM messages WHERE isMine = 1 AND (deliveryStatus IN ('queued','retry') OR (deliveryStatus = 'sending' AND timestamp < :staleBefore)) AND nextRetryAt <= :now")
    suspend fun getContactIdsWithPendingOutbox(
        now: Long = System.currentTimeMillis(),
        staleBefore: Long = now - 45_000L
    ): List<Long>

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM messages WHERE contactId = :contactId")
    suspend fun deleteAllForContact(contactId: Long)

    /**
     * Joins each row to its contact's maximum timestamp. If two rows tie on that timestamp, both
     * are emitted for that contact.
     */
    @Query("""
        SELECT m.* FROM messages m
        INNER JOIN (
            SELECT contactId, MAX(timestamp) AS maxTs
            FROM messages GROUP BY contactId
        ) latest ON m.contactId = latest.contactId AND m.timestamp = latest.maxTs
    """)
    fun observeLatestPerContact(): Flow<List<MessageEntity>>

    /**
     * The aliases contact_id and count are the column names ContactUnreadCount is read from.
     * Contacts with messages but nothing unread appear with count 0, and contacts without messages
     * are absent.
     */
    @Query("""
        SELECT contactId AS contact_id,
               SUM(CASE WHEN isMine = 0 AND deliveryStatus = 'received' THEN 1 ELSE 0 END) AS count
        FROM messages
        GROUP BY contactId
    """)
    fun observeUnreadCountsByContact(): Flow<List<ContactUnreadCount>>

    /**
     * Null expiresAt never expires, and a row is due at exactly now because the test is <=.
     */
    @Query("SELECT * FROM messages WHERE expiresAt IS NOT NULL AND expiresAt <= :now")
    suspend fun getExpired(now: Long = System.currentTimeMillis()): List<MessageEntity>

    /**
     * Sets readAckSent but not deliveryAckSent. The rows then drop out of getUnreadIncoming,
     * getIncomingWithClientId and the pending-ack queries.
     */
    @Query("UPDATE messages SET deliveryStatus = 'read', readAckSent = 1 WHERE contactId = :contactId AND isMine = 0 AND deliveryStatus = 'received'")
    suspend fun markAllIncomingRead(contactId: Long)
}
