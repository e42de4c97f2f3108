/*
 * Room data access for group messages, stored in one table and keyed by a row id, with
 * clientMessageId naming a message within its group. Status updates, attachment updates and some
 * deletes address rows by the (groupId, clientMessageId) pair, while logicalTimestamp drives both
 * ordering and incremental fetching.
 */
package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupMessageDao {
    /**
     * Tie-breakers make the order deterministic. For example, two messages at timestamp 5 from
     * senders "a" and "b" list "a" first, and messages from the same sender fall back to id.
     */
    @Query("SELECT * FROM group_messages WHERE groupId=:groupId ORDER BY logicalTimestamp ASC, senderFingerprint ASC, id ASC")
    fun observeMessages(groupId: String): Flow<List<GroupMessageEntity>>

    /**
     * Default conflict strategy aborts, so a duplicate primary key throws; on success the new row
     * id is returned.
     */
    @Insert
    suspend fun insertMessage(message: GroupMessageEntity): Long

    /**
     * The strict greater-than lets a caller pass the largest timestamp it already holds and get
     * only newer rows, oldest first, at most limit of them.
     */
    @Query(
        "SELECT * FROM group_messages WHERE groupId=:groupId AND logicalTimestamp > :afterTs " +
            "ORDER BY logicalTimestamp ASC LIMIT :limit",
    )
    suspend fun getAfterTimestamp(groupId: String, afterTs: Long, limit: Int): List<GroupMessageEntity>

    /**
     * 0 when the group has no messages (the Impl reads COALESCE(MAX(…), 0)).
     */
    @Query("SELECT MAX(logicalTimestamp) FROM group_messages WHERE groupId=:groupId")
    suspend fun maxLogicalTimestamp(groupId: String): Long

    /**
     * Because of isMine = 1, a received message that shares the client id keeps its status.
     */
    @Query(
        "UPDATE group_messages SET deliveryStatus=:status WHERE groupId=:groupId AND clientMessageId=:clientMessageId AND isMine = 1",
    )
    suspend fun updateOutgoingStatus(groupId: String, clientMessageId: String, status: String)

    /**
     * Returns null when no row matches.
     */
    @Query(
        "SELECT * FROM group_messages WHERE groupId=:groupId AND clientMessageId=:clientMessageId LIMIT 1",
    )
    suspend fun getByClientId(groupId: String, clientMessageId: String): GroupMessageEntity?

    @Query(
        "SELECT clientMessageId FROM group_messages WHERE groupId=:groupId AND clientMessageId IS NOT NULL AND isMine = 1",
    )
    /**
     * Only own rows (isMine) with a non-null client id are returned.
     */
    suspend fun getOutgoingClientMessageIds(groupId: String): List<String>

    @Query("DELETE FROM group_messages WHERE id=:id")
    suspend fun deleteById(id: Long)

    /**
     * Unlike updateOutgoingStatus, this has no isMine filter, so received rows with the same
     * client id are removed too.
     */
    @Query("DELETE FROM group_messages WHERE groupId=:groupId AND clientMessageId=:clientMessageId")
    suspend fun deleteByClientId(groupId: String, clientMessageId: String)

    /**
     * Rows with a null expiresAt never match; an expiresAt equal to now counts as expired.
     */
    @Query("SELECT * FROM group_messages WHERE expiresAt IS NOT NULL AND expiresAt <= :now")
    suspend fun getExpired(now: Long): List<GroupMessageEntity>

    /**
     * A null attachmentName or mimeType is written as null, clearing any previous value.
     */
    @Query("UPDATE group_messages SET attachmentPath=:attachmentPath, attachmentName=:attachmentName, mimeType=:mimeType, messageType=:messageType WHERE groupId=:groupId AND clientMessageId=:clientMessageId")
    suspend fun updateAttachment(groupId: String, clientMessageId: String, attachmentPath: String, attachmentName: String?, mimeType: String?, messageType: String)

    /**
     * Returns the groups holding rows with a negative id, each group listed once.
     */
    @Query("SELECT DISTINCT groupId FROM group_messages WHERE id < 0")
    suspend fun getGroupIdsWithTestMessages(): List<String>
}
