/*
 * Stores and reads group chat messages in the SQLite table group_messages through Room, mapping
 * each row to a GroupMessageEntity with 18 fields. Inserts go through a reusable adapter built in
 * init. Each other SQL method follows the same steps: prepare a statement on the connection Room
 * lends it, bind arguments by 1-based position in the order the placeholders appear, step through
 * the rows, and close the statement in a finally block. Writes run through performSuspending as
 * non-read-only inside a transaction, and plain reads run as read-only outside one.
 * observeMessages wraps its query in a Flow that reruns whenever the table is invalidated. The
 * only shared state is the database handle and that insert adapter.
 */
package com.beldalor.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements GroupMessageDao against the given RoomDatabase, which supplies the connection for
 * every call; the suppressed warnings concern local naming and casts, not behaviour.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class GroupMessageDao_Impl(
  private val __db: RoomDatabase,
) : GroupMessageDao {
  /**
   * Built once in init and reused by every insertMessage call; it holds the INSERT text and the
   * mapping from entity fields to the 18 placeholders.
   */
  private val __insertAdapterOfGroupMessageEntity: EntityInsertAdapter<GroupMessageEntity>
  init {
    this.__insertAdapterOfGroupMessageEntity = object : EntityInsertAdapter<GroupMessageEntity>() {
      // INSERT OR IGNORE skips a row that would break a constraint, such as a repeated primary
      // key, without raising an exception. nullif(?, 0) turns an id of 0 into NULL so SQLite picks
      // a new row id: id 0 gets the next free id, while id 42 is stored as 42 unless that id is
      // already taken.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `group_messages` (`id`,`groupId`,`clientMessageId`,`senderFingerprint`,`senderName`,`text`,`logicalTimestamp`,`sentAtMs`,`receivedAtMs`,`isMine`,`deliveryStatus`,`messageType`,`attachmentPath`,`attachmentName`,`mimeType`,`replyToClientMessageId`,`replyPreview`,`expiresAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds in exactly the column order of createQuery, so adding or moving a column means
      // renumbering every index after it; index 1 feeds the nullif for id.
      protected override fun bind(statement: SQLiteStatement, entity: GroupMessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.clientMessageId)
        statement.bindText(4, entity.senderFingerprint)
        statement.bindText(5, entity.senderName)
        statement.bindText(6, entity.text)
        statement.bindLong(7, entity.logicalTimestamp)
        statement.bindLong(8, entity.sentAtMs)
        statement.bindLong(9, entity.receivedAtMs)
        // SQLite has no boolean type, so isMine is stored as 1 or 0; the isMine = 1 filters in the
        // queries below depend on this encoding.
        val _tmp: Int = if (entity.isMine) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.deliveryStatus)
        statement.bindText(12, entity.messageType)
        // Nullable fields bind SQL NULL when absent, which the isNull checks in the readers turn
        // back into Kotlin null; the same pattern repeats for indexes 14 to 18.
        val _tmpAttachmentPath: String? = entity.attachmentPath
        if (_tmpAttachmentPath == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpAttachmentPath)
        }
        val _tmpAttachmentName: String? = entity.attachmentName
        if (_tmpAttachmentName == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpAttachmentName)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpMimeType)
        }
        val _tmpReplyToClientMessageId: String? = entity.replyToClientMessageId
        if (_tmpReplyToClientMessageId == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpReplyToClientMessageId)
        }
        val _tmpReplyPreview: String? = entity.replyPreview
        if (_tmpReplyPreview == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpReplyPreview)
        }
        // expiresAt is the only nullable integer column; a NULL here means the message can never
        // match getExpired.
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpExpiresAt)
        }
      }
    }
  }

  /**
   * Runs the adapter as a write inside a transaction and returns what insertAndReturnId reports.
   * Under OR IGNORE, a conflicting message adds no row and raises nothing.
   */
  public override suspend fun insertMessage(message: GroupMessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroupMessageEntity.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * Emits the full, ordered message list for one group, and emits again whenever Room marks
   * group_messages as changed, so the list follows inserts, updates and deletes made through Room.
   * Each emission is a fresh list built by a full query.
   */
  public override fun observeMessages(groupId: String): Flow<List<GroupMessageEntity>> {
    // trimMargin removes the indentation up to each '|'; the blank lines left around the query are
    // harmless to SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM group_messages
        |        WHERE groupId = ?
        |        ORDER BY logicalTimestamp ASC, senderFingerprint ASC, id ASC
        |        
        """.trimMargin()
    // createFlow with inTransaction false reruns this block on each invalidation of the listed
    // table. The sort by logicalTimestamp, then senderFingerprint, then id gives ties a fixed
    // order: two messages at timestamp 7 from fingerprints "a1" and "b2" come out "a1" first, and
    // two from the same sender at 7 come out in id order.
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Closing the statement in finally means a failed bind or read does not leave it open across
      // reruns of the flow.
      try {
        var _argIndex: Int = 1
        // Binds groupId to the only placeholder, so rows of other groups never reach the loop.
        _stmt.bindText(_argIndex, groupId)
        // Column positions are resolved by name once per run instead of once per row;
        // getColumnIndexOrThrow throws if a column is missing, so a schema mismatch surfaces as an
        // exception rather than as misread fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfSenderFingerprint: Int = getColumnIndexOrThrow(_stmt, "senderFingerprint")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLogicalTimestamp: Int = getColumnIndexOrThrow(_stmt, "logicalTimestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        // A group with no messages yields an empty list, not null.
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        // step returns false after the last row, which ends the loop.
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          // Any nonzero stored value reads as true, so both 1 and 2 give isMine = true.
          _tmpIsMine = _tmp != 0
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          // Nullable columns are checked with isNull before reading, so a stored NULL becomes
          // Kotlin null instead of text or a number.
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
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
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          // Arguments are positional and must follow the constructor's parameter order, which is
          // the same as the column order of the insert.
          _item =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpClientMessageId,_tmpSenderFingerprint,_tmpSenderName,_tmpText,_tmpLogicalTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpIsMine,_tmpDeliveryStatus,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        // The block's last expression is the list the flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by its group and client id pair. With LIMIT 1, if several rows matched,
   * only the first one SQLite returns is mapped.
   */
  public override suspend fun getByClientId(groupId: String, clientMessageId: String):
      GroupMessageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM group_messages
        |        WHERE groupId = ? AND clientMessageId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    // isReadOnly true and inTransaction false make this a plain read that Room can serve on a
    // read-only connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfSenderFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "senderFingerprint")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLogicalTimestamp: Int = getColumnIndexOrThrow(_stmt, "logicalTimestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        // Steps once: a row yields a mapped entity, and no row yields null.
        val _result: GroupMessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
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
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _result =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpClientMessageId,_tmpSenderFingerprint,_tmpSenderName,_tmpText,_tmpLogicalTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpIsMine,_tmpDeliveryStatus,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
        } else {
          // No message exists for this group and client id pair.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest logicalTimestamp stored for a group, or 0 when the group has no messages.
   */
  public override suspend fun maxLogicalTimestamp(groupId: String): Long {
    // MAX over no rows gives NULL, and COALESCE turns that into 0: stored timestamps 3 and 9 give
    // 9, and an empty group gives 0.
    val _sql: String = """
        |
        |        SELECT COALESCE(MAX(logicalTimestamp), 0) FROM group_messages
        |        WHERE groupId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _result: Long
        // An aggregate query returns exactly one row, so this branch runs each time; the else
        // branch still yields 0 if stepping produces nothing.
        if (_stmt.step()) {
          // Column 0 is the only result column, so no name lookup is needed.
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit messages of a group whose logicalTimestamp is strictly after afterTs,
   * oldest first.
   */
  public override suspend fun getAfterTimestamp(
    groupId: String,
    afterTs: Long,
    limit: Int,
  ): List<GroupMessageEntity> {
    // The comparison is strict: with afterTs 5 and stored timestamps 4, 5, 6 and 8, rows 6 and 8
    // qualify, and a limit of 1 keeps only 6. Only logicalTimestamp is sorted, so rows sharing a
    // timestamp have no fixed order among themselves, unlike in observeMessages.
    val _sql: String = """
        |
        |        SELECT * FROM group_messages
        |        WHERE groupId = ? AND logicalTimestamp > ?
        |        ORDER BY logicalTimestamp ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterTs)
        _argIndex = 3
        // A limit of 0 returns an empty list, and SQLite treats a negative LIMIT as no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfSenderFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "senderFingerprint")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLogicalTimestamp: Int = getColumnIndexOrThrow(_stmt, "logicalTimestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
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
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _item =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpClientMessageId,_tmpSenderFingerprint,_tmpSenderName,_tmpText,_tmpLogicalTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpIsMine,_tmpDeliveryStatus,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects the ids of groups that hold at least one message whose text begins with
   * 'group-test-'; DISTINCT returns each id once.
   */
  public override suspend fun getGroupIdsWithTestMessages(): List<String> {
    // LIKE with a trailing % is a prefix match, and SQLite's LIKE ignores case for ASCII letters
    // by default, so 'GROUP-TEST-1' also matches. No group argument is bound, so every group is
    // scanned.
    val _sql: String = """
        |
        |        SELECT DISTINCT groupId FROM group_messages
        |        WHERE text LIKE 'group-test-%'
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, read at index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the client message ids of messages marked isMine in one group. There is no ORDER BY, so
   * the order is whatever SQLite returns.
   */
  public override suspend fun getOutgoingClientMessageIds(groupId: String): List<String> {
    val _sql: String = """
        |
        |        SELECT clientMessageId FROM group_messages
        |        WHERE groupId = ? AND isMine = 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // A group with no messages marked isMine yields an empty list.
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds messages in all groups whose expiresAt is at or before now; a message with expiresAt
   * NULL never matches.
   */
  public override suspend fun getExpired(now: Long): List<GroupMessageEntity> {
    // The bound is inclusive: with now 1000, expiresAt 1000 is returned and 1001 is not. The IS
    // NOT NULL test spells out the NULL case explicitly.
    val _sql: String = """
        |
        |        SELECT * FROM group_messages
        |        WHERE expiresAt IS NOT NULL AND expiresAt <= ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is compared in whatever unit expiresAt holds; the query does no conversion.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfSenderFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "senderFingerprint")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLogicalTimestamp: Int = getColumnIndexOrThrow(_stmt, "logicalTimestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        // Rows from different groups share this one list, and each entity's groupId tells them
        // apart.
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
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
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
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
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _item =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpClientMessageId,_tmpSenderFingerprint,_tmpSenderName,_tmpText,_tmpLogicalTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpIsMine,_tmpDeliveryStatus,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets deliveryStatus on a message marked isMine. Rows with isMine 0 are left alone, and a pair
   * that matches nothing changes nothing and raises no error.
   */
  public override suspend fun updateOutgoingStatus(
    groupId: String,
    clientMessageId: String,
    status: String,
  ) {
    val _sql: String = """
        |
        |        UPDATE group_messages SET deliveryStatus = ?
        |        WHERE groupId = ? AND clientMessageId = ? AND isMine = 1
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // status binds first because its placeholder in SET comes before the WHERE placeholders;
        // swapping the order would write the group id into deliveryStatus.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        // A single step executes the UPDATE. The changed-row count is not read, so the caller
        // cannot tell whether a row matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records an attachment on a message identified by group and client id, whoever sent it, since
   * isMine is not tested.
   */
  public override suspend fun updateAttachment(
    groupId: String,
    clientMessageId: String,
    attachmentPath: String,
    attachmentName: String?,
    mimeType: String?,
    messageType: String,
  ) {
    // attachmentPath and messageType are always overwritten, while COALESCE keeps the stored
    // attachmentName and mimeType when the argument is null: passing a null name over a stored
    // 'photo.jpg' leaves 'photo.jpg' in place. A null argument therefore cannot clear those two
    // columns.
    val _sql: String = """
        |
        |        UPDATE group_messages SET
        |            attachmentPath = ?,
        |            attachmentName = COALESCE(?, attachmentName),
        |            mimeType = COALESCE(?, mimeType),
        |            messageType = ?
        |        WHERE groupId = ? AND clientMessageId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, attachmentPath)
        _argIndex = 2
        // Nullable arguments bind SQL NULL, so the COALESCE in the query falls back to the current
        // column value.
        if (attachmentName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, attachmentName)
        }
        _argIndex = 3
        if (mimeType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mimeType)
        }
        _argIndex = 4
        // messageType has no COALESCE, so it must always be supplied and replaces the stored type.
        _stmt.bindText(_argIndex, messageType)
        _argIndex = 5
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 6
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by local row id regardless of group; an id that is not present deletes nothing.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM group_messages WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step runs the DELETE, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row that matches both the group and the client message id. Unlike
   * updateOutgoingStatus, it does not check isMine.
   */
  public override suspend fun deleteByClientId(groupId: String, clientMessageId: String) {
    val _sql: String = """
        |
        |        DELETE FROM group_messages
        |        WHERE groupId = ? AND clientMessageId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type converters, because every field binds directly as text, an
   * integer or NULL.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
