/*
 * Stores and reads relay-cache messages in the group_relay_cache table through Room. The
 * constructor builds one insert adapter that binds an entity's twelve fields to an INSERT OR
 * IGNORE statement, and insert reuses that adapter inside a write transaction. getAfterTimestamp
 * pages through one group's rows in ascending logicalTimestamp order. purgeOlderThan deletes rows
 * by cachedAt, a different column from the one getAfterTimestamp filters on. All three are
 * suspending calls that run on a connection obtained from the RoomDatabase held in __db.
 */
package com.beldalor.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class GroupRelayCacheDao_Impl(
  __db: RoomDatabase,
) : GroupRelayCacheDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the SQL text and the bind order are
   * fixed for the lifetime of the DAO.
   */
  private val __insertAdapterOfGroupRelayCacheEntity: EntityInsertAdapter<GroupRelayCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupRelayCacheEntity = object : EntityInsertAdapter<GroupRelayCacheEntity>() {
      // The primary key is (groupId, clientMessageId), so inserting a second entry with the same
      // pair is dropped without an error. The first row stays, including its original cachedAt.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `group_relay_cache` (`groupId`,`clientMessageId`,`senderFingerprint`,`senderName`,`text`,`logicalTimestamp`,`cachedAt`,`messageType`,`attachmentName`,`mimeType`,`replyToClientMessageId`,`replyPreview`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 12 must follow the column list in createQuery exactly. A column
      // added to one place but not the other would shift every later value into the wrong column.
      protected override fun bind(statement: SQLiteStatement, entity: GroupRelayCacheEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.clientMessageId)
        statement.bindText(3, entity.senderFingerprint)
        statement.bindText(4, entity.senderName)
        statement.bindText(5, entity.text)
        statement.bindLong(6, entity.logicalTimestamp)
        statement.bindLong(7, entity.cachedAt)
        statement.bindText(8, entity.messageType)
        val _tmpAttachmentName: String? = entity.attachmentName
        // The four nullable fields are bound as SQL NULL rather than as text, so the null checks
        // in getAfterTimestamp can restore them as Kotlin null.
        if (_tmpAttachmentName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAttachmentName)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMimeType)
        }
        val _tmpReplyToClientMessageId: String? = entity.replyToClientMessageId
        if (_tmpReplyToClientMessageId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpReplyToClientMessageId)
        }
        val _tmpReplyPreview: String? = entity.replyPreview
        if (_tmpReplyPreview == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpReplyPreview)
        }
      }
    }
  }

  /**
   * In performSuspending, false means not read-only and true means run in a transaction.
   */
  public override suspend fun insert(entry: GroupRelayCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupRelayCacheEntity.insert(_connection, entry)
  }

  /**
   * The comparison is strict, so passing the largest logicalTimestamp already seen starts after
   * it. For example, if a group has rows at 5, 7 and 9, then afterTs = 5 with limit = 1 returns
   * only the row at 7.
   */
  public override suspend fun getAfterTimestamp(
    groupId: String,
    afterTs: Long,
    limit: Int,
  ): List<GroupRelayCacheEntity> {
    // trimMargin removes the margin bars but leaves a leading newline and indentation, which
    // SQLite accepts.
    val _sql: String = """
        |
        |        SELECT * FROM group_relay_cache
        |        WHERE groupId = ? AND logicalTimestamp > ?
        |        ORDER BY logicalTimestamp ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // This runs as a read-only query without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterTs)
        _argIndex = 3
        // Under SQLite rules, a limit of 0 yields an empty list and a negative limit removes the
        // cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved once before the row loop. The call throws if the table
        // lacks any of these columns.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfSenderFingerprint: Int = getColumnIndexOrThrow(_stmt, "senderFingerprint")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLogicalTimestamp: Int = getColumnIndexOrThrow(_stmt, "logicalTimestamp")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _result: MutableList<GroupRelayCacheEntity> = mutableListOf()
        // Each step() advances one row and returns false once the rows are used up. A group with
        // no matching rows therefore returns an empty list.
        while (_stmt.step()) {
          val _item: GroupRelayCacheEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpClientMessageId: String
          _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          val _tmpSenderFingerprint: String
          _tmpSenderFingerprint = _stmt.getText(_columnIndexOfSenderFingerprint)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpLogicalTimestamp: Long
          _tmpLogicalTimestamp = _stmt.getLong(_columnIndexOfLogicalTimestamp)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          // Only the four nullable columns are checked for NULL; the other eight are read directly
          // as non-null values.
          val _tmpAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfAttachmentName)) {
            _tmpAttachmentName = null
          } else {
            _tmpAttachmentName = _stmt.getText(_columnIndexOfAttachmentName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpReplyToClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToClientMessageId)) {
            _tmpReplyToClientMessageId = null
          } else {
            _tmpReplyToClientMessageId = _stmt.getText(_columnIndexOfReplyToClientMessageId)
          }
          val _tmpReplyPreview: String?
          if (_stmt.isNull(_columnIndexOfReplyPreview)) {
            _tmpReplyPreview = null
          } else {
            _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
          }
          // The arguments are positional and must match the declaration order of
          // GroupRelayCacheEntity's constructor.
          _item =
              GroupRelayCacheEntity(_tmpGroupId,_tmpClientMessageId,_tmpSenderFingerprint,_tmpSenderName,_tmpText,_tmpLogicalTimestamp,_tmpCachedAt,_tmpMessageType,_tmpAttachmentName,_tmpMimeType,_tmpReplyToClientMessageId,_tmpReplyPreview)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or stepping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict, so a row whose cachedAt equals beforeMs is kept. With beforeMs =
   * 1000, rows at 999 are deleted and rows at 1000 remain.
   */
  public override suspend fun purgeOlderThan(beforeMs: Long) {
    val _sql: String = """
        |
        |        DELETE FROM group_relay_cache
        |        WHERE cachedAt < ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, beforeMs)
        // A single step() runs the DELETE, which removes every matching row at once.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String or Long, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
