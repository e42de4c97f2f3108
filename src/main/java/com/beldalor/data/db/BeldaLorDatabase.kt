package com.beldalor.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

/**
 * The app's Room database. No annotation processor runs: Room.databaseBuilder finds the
 * hand-kept BeldaLorDatabase_Impl beside this class by name.
 */
@Database(
    entities = [
        ContactEntity::class,
        MessageEntity::class,
        MessageAttachmentEntity::class,
        GroupEntity::class,
        GroupMemberEntity::class,
        GroupMessageEntity::class,
        GroupMessageRecipientEntity::class,
        GroupRelayCacheEntity::class,
    ],
    version = 18,
    exportSchema = false,
)
abstract class BeldaLorDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun messageAttachmentDao(): MessageAttachmentDao
    abstract fun groupDao(): GroupDao
    abstract fun groupMessageDao(): GroupMessageDao
    abstract fun groupMessageRecipientDao(): GroupMessageRecipientDao
    abstract fun groupRelayCacheDao(): GroupRelayCacheDao

    companion object {
        // No schema before version 18 survives in these sources, so the steps carry no SQL. A fresh
        // install creates version 18 directly and runs none of them.
        val MIGRATION_1_2 = Migration(1, 2) {}
        val MIGRATION_2_3 = Migration(2, 3) {}
        val MIGRATION_3_4 = Migration(3, 4) {}
        val MIGRATION_4_5 = Migration(4, 5) {}
        val MIGRATION_5_6 = Migration(5, 6) {}
        val MIGRATION_6_7 = Migration(6, 7) {}
        val MIGRATION_7_8 = Migration(7, 8) {}
        val MIGRATION_8_9 = Migration(8, 9) {}
        val MIGRATION_9_10 = Migration(9, 10) {}
        val MIGRATION_10_11 = Migration(10, 11) {}
        val MIGRATION_11_12 = Migration(11, 12) {}
        val MIGRATION_12_13 = Migration(12, 13) {}
        val MIGRATION_13_14 = Migration(13, 14) {}
        val MIGRATION_14_15 = Migration(14, 15) {}
        val MIGRATION_15_16 = Migration(15, 16) {}
        val MIGRATION_16_17 = Migration(16, 17) {}
        val MIGRATION_17_18 = Migration(17, 18) {}
    }
}
