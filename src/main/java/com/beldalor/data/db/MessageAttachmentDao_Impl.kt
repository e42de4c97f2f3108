package com.beldalor.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageAttachmentDao_Impl(
  __db: RoomDatabase,
) : MessageAttachmentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageAttachmentEntity: EntityInsertAdapter<MessageAttachmentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageAttachmentEntity = object : EntityInsertAdapter<MessageAttachmentEntity>() {
      // nullif(?, 0) lets SQLite assign the id of a new row whose entity id is 0.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `message_attachments` (`id`,`messageId`,`filePath`,`fileName`,`mimeType`,`messageType`,`sortOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageAttachmentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.messageId)
        statement.bindText(3, entity.filePath)
        statement.bindText(4, entity.fileName)
        statement.bindText(5, entity.mimeType)
        statement.bindText(6, entity.messageType)
        statement.bindLong(7, entity.sortOrder.toLong())
      }
    }
  }

  /**
   * All rows go in one write transaction, so a bundle never keeps only part of its files.
   */
  public override suspend fun insertAll(items: List<MessageAttachmentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageAttachmentEntity.insert(_connection, items)
  }

  public override suspend fun getForMessage(messageId: Long): List<MessageAttachmentEntity> {
    val _sql: String = "SELECT * FROM message_attachments WHERE messageId = ? ORDER BY sortOrder ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, messageId)
        __readMessageAttachmentEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches both tables: the join reads messages for the contact filter, so deleting a message
   * re-emits as well.
   */
  public override fun observeForContact(contactId: Long): Flow<List<MessageAttachmentEntity>> {
    val _sql: String = "SELECT a.* FROM message_attachments a INNER JOIN messages m ON m.id = a.messageId WHERE m.contactId = ? ORDER BY a.messageId, a.sortOrder"
    return createFlow(__db, false, arrayOf("message_attachments", "messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        __readMessageAttachmentEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForContact(contactId: Long) {
    val _sql: String = "DELETE FROM message_attachments WHERE messageId IN (SELECT id FROM messages WHERE contactId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row of a prepared SELECT of message_attachments columns; all seven are NOT NULL.
   */
  private fun __readMessageAttachmentEntities(_stmt: SQLiteStatement): List<MessageAttachmentEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
    val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
    val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
    val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
    val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
    val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
    val _result: MutableList<MessageAttachmentEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: MessageAttachmentEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpMessageId: Long
      _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
      val _tmpFilePath: String
      _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
      val _tmpFileName: String
      _tmpFileName = _stmt.getText(_columnIndexOfFileName)
      val _tmpMimeType: String
      _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
      val _tmpMessageType: String
      _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
      val _tmpSortOrder: Int
      _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
      _item = MessageAttachmentEntity(_tmpId,_tmpMessageId,_tmpFilePath,_tmpFileName,_tmpMimeType,_tmpMessageType,_tmpSortOrder)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * All columns are plain String, Long or Int, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
