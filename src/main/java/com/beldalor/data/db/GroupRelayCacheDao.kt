package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupRelayCacheDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: GroupRelayCacheEntity)

    /**
     * Returns rows strictly after afterTs, oldest first, so the last logicalTimestamp of one page starts
     * the next.
     */
    @Query("SELECT * FROM group_relay_cache WHERE groupId = :groupId AND logicalTimestamp > :afterTs ORDER BY logicalTimestamp ASC LIMIT :limit")
    suspend fun getAfterTimestamp(
        groupId: String,
        afterTs: Long,
        limit: Int,
    ): List<GroupRelayCacheEntity>

    /**
     * Entries at exactly beforeMs are kept.
     */
    @Query("DELETE FROM group_relay_cache WHERE cachedAt < :beforeMs")
    suspend fun purgeOlderThan(beforeMs: Long)
}
