/*
 * Stores and queries chat messages in the SQLite table messages through Room, implementing
 * MessageDao with one SQL statement per method. Writes go through two entity adapters (insert and
 * full-row update) or through single UPDATE and DELETE statements, each run by performSuspending
 * on a writable connection inside a transaction. Reads run on read-only connections without a
 * transaction, and the three observe methods wrap their query in createFlow so it runs again
 * whenever the messages table changes. Each read that returns MessageEntity finds the columns by
 * name and copies them into the entity's 20 constructor arguments, turning 0/1 integers into
 * booleans and SQL NULL into Kotlin null. Outgoing rows (isMine = 1) carry text statuses such as
 * PENDING, SENDING, SENT, FAILED and READ, and the outbox queries, resetStaleSending and the
 * status updates together decide which rows are offered for sending again.
 */
package com.beldalor.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds the RoomDatabase and two adapters that are built once at construction. Every method
 * borrows a connection from db for the length of one call, so the class keeps no per-call state
 * and its methods can be called in any order. Each statement a method prepares is closed in a
 * finally block, so an exception from binding, from a missing column or from reading a row still
 * releases the statement before it reaches the caller.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EARLY_DECLARATION")
public class MessageDao_Impl(
  private val db: RoomDatabase,
) : MessageDao {
  /**
   * Inserts one MessageEntity with all 20 columns. The column list in the SQL and bind positions 1
   * to 20 are paired purely by order: position n fills the n-th listed column. Adding, removing or
   * reordering a column therefore means changing the column list and every bind call after that
   * point together.
   */
  private val insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> =
      object : EntityInsertAdapter<MessageEntity>() {
    // OR ABORT makes a constraint conflict, such as an id that already exists, fail the statement
    // with an exception instead of replacing or skipping the row, and insert passes that exception
    // on. nullif(?, 0) in the first slot turns an id of 0 into NULL so the database picks the key.
    // An entity built with id 0 becomes a new row whose picked key insertAndReturnId returns,
    // while an entity with id 7 is stored under 7.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `messages` (`id`,`contactId`,`text`,`isMine`,`timestamp`,`sentAtMs`,`receivedAtMs`,`messageType`,`attachmentPath`,`attachmentName`,`mimeType`,`clientMessageId`,`deliveryStatus`,`deliveryAckSent`,`readAckSent`,`retryCount`,`nextRetryAt`,`replyToClientMessageId`,`replyPreview`,`expiresAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      // Position 1 receives the raw id, including 0. The nullif in the SQL, not this call, decides
      // whether that value becomes NULL.
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.contactId)
      statement.bindText(3, entity.text)
      // Booleans are stored as the integers 1 and 0. The readers below turn any nonzero value back
      // into true.
      val _tmp: Int = if (entity.isMine) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      statement.bindLong(5, entity.timestamp)
      // timestamp, sentAtMs and receivedAtMs are non-null Longs, and other queries read 0 in the
      // last two as not set. The outbox queries fall back to timestamp when sentAtMs is 0, and
      // updateOutgoingDelivered writes receivedAtMs only while it is still 0.
      statement.bindLong(6, entity.sentAtMs)
      statement.bindLong(7, entity.receivedAtMs)
      statement.bindText(8, entity.messageType)
      // An optional text column gets SQL NULL when the property is null. The value is copied to a
      // local first so that the null check smart-casts it to String for bindText.
      val _tmpAttachmentPath: String? = entity.attachmentPath
      if (_tmpAttachmentPath == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpAttachmentPath)
      }
      val _tmpAttachmentName: String? = entity.attachmentName
      if (_tmpAttachmentName == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpAttachmentName)
      }
      val _tmpMimeType: String? = entity.mimeType
      if (_tmpMimeType == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpMimeType)
      }
      // clientMessageId may be NULL. The acknowledgement queries and the incoming-by-id queries
      // all either require a non-null value or compare with =, so a row stored without one never
      // appears in their results.
      val _tmpClientMessageId: String? = entity.clientMessageId
      if (_tmpClientMessageId == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpClientMessageId)
      }
      // deliveryStatus is stored as plain text. The status filters in the outbox, stuck and
      // delivered queries compare this exact string, for example 'PENDING' or 'SENT'.
      statement.bindText(13, entity.deliveryStatus)
      val _tmp_1: Int = if (entity.deliveryAckSent) 1 else 0
      statement.bindLong(14, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.readAckSent) 1 else 0
      statement.bindLong(15, _tmp_2.toLong())
      // retryCount is an Int widened to Long for binding, and every reader narrows it back with
      // toInt().
      statement.bindLong(16, entity.retryCount.toLong())
      // The outbox queries treat a nextRetryAt of 0 as no waiting time. A PENDING row inserted
      // with 0 is therefore due at once.
      statement.bindLong(17, entity.nextRetryAt)
      // replyToClientMessageId and replyPreview are optional and stored as given. No query in this
      // class filters on them.
      val _tmpReplyToClientMessageId: String? = entity.replyToClientMessageId
      if (_tmpReplyToClientMessageId == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpReplyToClientMessageId)
      }
      val _tmpReplyPreview: String? = entity.replyPreview
      if (_tmpReplyPreview == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpReplyPreview)
      }
      // expiresAt is the only nullable number. getExpired skips both NULL and any value of 0 or
      // below, so either one means the row never expires.
      val _tmpExpiresAt: Long? = entity.expiresAt
      if (_tmpExpiresAt == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpExpiresAt)
      }
    }
  }

  /**
   * Rewrites every column of the row whose id equals entity.id, so it is not a partial update. A
   * copy that changes only deliveryStatus still writes the other 19 columns from the entity passed
   * in, so any field the caller left at a default overwrites the stored value.
   */
  private val updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity> =
      object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
    // The statement has 21 placeholders: 20 for the SET list and a last one for the WHERE id. If
    // no row has that id, nothing changes and no error is raised. OR ABORT only applies when the
    // new values break a constraint.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `messages` SET `id` = ?,`contactId` = ?,`text` = ?,`isMine` = ?,`timestamp` = ?,`sentAtMs` = ?,`receivedAtMs` = ?,`messageType` = ?,`attachmentPath` = ?,`attachmentName` = ?,`mimeType` = ?,`clientMessageId` = ?,`deliveryStatus` = ?,`deliveryAckSent` = ?,`readAckSent` = ?,`retryCount` = ?,`nextRetryAt` = ?,`replyToClientMessageId` = ?,`replyPreview` = ?,`expiresAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      // Positions 1 to 20 follow the same order as the insert adapter, but here the id goes in
      // unchanged, with no nullif.
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.contactId)
      statement.bindText(3, entity.text)
      val _tmp: Int = if (entity.isMine) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      statement.bindLong(5, entity.timestamp)
      statement.bindLong(6, entity.sentAtMs)
      statement.bindLong(7, entity.receivedAtMs)
      statement.bindText(8, entity.messageType)
      val _tmpAttachmentPath: String? = entity.attachmentPath
      if (_tmpAttachmentPath == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpAttachmentPath)
      }
      val _tmpAttachmentName: String? = entity.attachmentName
      if (_tmpAttachmentName == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpAttachmentName)
      }
      val _tmpMimeType: String? = entity.mimeType
      if (_tmpMimeType == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpMimeType)
      }
      val _tmpClientMessageId: String? = entity.clientMessageId
      if (_tmpClientMessageId == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpClientMessageId)
      }
      statement.bindText(13, entity.deliveryStatus)
      val _tmp_1: Int = if (entity.deliveryAckSent) 1 else 0
      statement.bindLong(14, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.readAckSent) 1 else 0
      statement.bindLong(15, _tmp_2.toLong())
      statement.bindLong(16, entity.retryCount.toLong())
      statement.bindLong(17, entity.nextRetryAt)
      val _tmpReplyToClientMessageId: String? = entity.replyToClientMessageId
      if (_tmpReplyToClientMessageId == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpReplyToClientMessageId)
      }
      val _tmpReplyPreview: String? = entity.replyPreview
      if (_tmpReplyPreview == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpReplyPreview)
      }
      val _tmpExpiresAt: Long? = entity.expiresAt
      if (_tmpExpiresAt == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpExpiresAt)
      }
      // Position 21 is the WHERE key. It is bound to the same id as position 1, so the row keeps
      // its key. Binding two different values would move the row to a new id.
      statement.bindLong(21, entity.id)
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction and returns the row id the
   * insert produced, which is the database-picked key when the entity's id was 0. A constraint
   * conflict comes out of this suspend call as an exception, and nothing is written.
   */
  public override suspend fun insert(message: MessageEntity): Long = performSuspending(db, false,
      true) { _connection ->
    return@performSuspending insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
  }

  /**
   * Writes the whole entity over the row with the same id, inside a transaction. handle returns
   * the number of changed rows, but this method discards that count and returns Unit, so the
   * caller cannot tell from it whether the id existed.
   */
  public override suspend fun update(message: MessageEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    updateAdapterOfMessageEntity.handle(_connection, message)
  }

  /**
   * Emits the full conversation with one contact, oldest timestamp first. It emits again after any
   * write to messages, including writes to other contacts' rows, because the flow watches the
   * whole table rather than single rows. Rows with equal timestamps come back in whatever order
   * SQLite produces.
   */
  public override fun observeForContact(contactId: Long): Flow<List<MessageEntity>> {
    val _sql: String =
        """SELECT * FROM messages WHERE contactId = ? ORDER BY timestamp ASC""".trimMargin()
    // createFlow runs this block on a connection when the flow is collected and again each time
    // the table is invalidated. The block builds a fresh list on every run and never touches an
    // emitted list again.
    return createFlow(db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? in the query is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        // Columns are found by name, not by position, so the column order that SELECT * returns
        // does not matter. A name missing from the result throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one. A contact with no
        // messages therefore gives an empty list, not null.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          // text is read with no NULL check because the entity declares it non-null. messageType
          // and deliveryStatus below are read the same way.
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with 0. 1 gives true, 0 gives
          // false, and any other nonzero value, such as 2, also gives true.
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          // isNull is checked before getText so that a missing attachment path becomes Kotlin
          // null. Every optional column below repeats this pattern.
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
          // expiresAt keeps SQL NULL as Kotlin null rather than turning it into 0. A caller's null
          // check and getExpired's NULL test therefore see the same absence.
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          // Arguments are positional and follow the entity's constructor order. If the constructor
          // were reordered, fields of the same type, such as timestamp and sentAtMs, would be
          // swapped with no compile error, so this list has to change with it.
          _item =
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finished or a read threw.
        _stmt.close()
      }
    }
  }

  /**
   * Emits one row per contact: the message with the highest id in that contact's rows. For contact
   * 3 with ids 10, 12 and 15 the result is row 15, even if row 12 has a later timestamp, because
   * the inner query picks by id and not by time.
   */
  public override fun observeLatestPerContact(): Flow<List<MessageEntity>> {
    // The inner query groups by contactId and keeps MAX(id). The join back to messages uses id
    // alone, without contactId, which relies on each id naming a single row.
    val _sql: String = """
        |
        |        SELECT m.* FROM messages m
        |        INNER JOIN (
        |            SELECT contactId, MAX(id) AS maxId FROM messages GROUP BY contactId
        |        ) latest ON m.id = latest.maxId
        |        
        """.trimMargin()
    // There is no ORDER BY, so the contact order in each emitted list is whatever the join
    // produces, and callers that need a sorted list must sort it themselves. The flow runs the
    // query again after any change to messages.
    return createFlow(db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Names are looked up in the joined result. Only m.* is selected, so each name such as
        // contactId appears once and the lookup is not ambiguous.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and row mapping as observeForContact, but runs it once. It returns the
   * conversation as it stands at the moment of the call.
   */
  public override suspend fun getAllForContact(contactId: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE contactId = ? ORDER BY timestamp ASC"
    // The arguments true and false ask for a read-only connection and no transaction. Every
    // one-shot read in this class uses this pair.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row with this id, or null when there is none.
   */
  public override suspend fun getById(id: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a contact's outgoing rows that are due to be sent or sent again, oldest timestamp
   * first. SENDING rows are never returned. PENDING and FAILED rows return once nextRetryAt is 0
   * or not after now. SENT rows return when their send time is at or before staleBefore and
   * retryCount is below 10. The send time is COALESCE(NULLIF(sentAtMs, 0), timestamp), which means
   * sentAtMs unless it is 0, and timestamp in that case.
   */
  public override suspend fun getOutgoingToSend(
    contactId: Long,
    now: Long,
    staleBefore: Long,
  ): List<MessageEntity> {
    // Trace with now = 1000 and staleBefore = 500: PENDING with nextRetryAt 0 is due. FAILED with
    // nextRetryAt 1200 waits. SENT with sentAtMs 0 and timestamp 400 gets send time 400 and is due
    // when retryCount is 9 but not when it is 10. SENT with sentAtMs 600 is not due, because 600 >
    // 500.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE contactId = ? AND isMine = 1
        |        AND deliveryStatus != 'SENDING'
        |        AND (
        |            (deliveryStatus IN ('PENDING', 'FAILED') AND (nextRetryAt = 0 OR nextRetryAt <= ?))
        |            OR (deliveryStatus = 'SENT' AND COALESCE(NULLIF(sentAtMs, 0), timestamp) <= ? AND retryCount < 10)
        |        )
        |        ORDER BY timestamp ASC
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Values are bound in the order their ? appears in the SQL: contactId at 1, now at 2 for
        // the nextRetryAt test, and staleBefore at 3 for the SENT age test. Swapping now and
        // staleBefore would compare against the wrong cut-off without any error.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, staleBefore)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same due-row predicate as getOutgoingToSend, without the contact filter. For the same
   * now and staleBefore, each contact listed here has at least one row that getOutgoingToSend
   * would return. That holds only while this predicate stays identical in getOutgoingToSend,
   * getPendingOutboxContacts and hasPendingOutbox as well.
   */
  public override suspend fun getContactIdsWithPendingOutbox(now: Long, staleBefore: Long):
      List<Long> {
    // DISTINCT together with ORDER BY contactId lists each contact once, in ascending order. Due
    // rows for contacts 4, 2 and 4 give [2, 4].
    val _sql: String = """
        |
        |        SELECT DISTINCT contactId FROM messages
        |        WHERE isMine = 1
        |        AND deliveryStatus != 'SENDING'
        |        AND (
        |            (deliveryStatus IN ('PENDING', 'FAILED') AND (nextRetryAt = 0 OR nextRetryAt <= ?))
        |            OR (deliveryStatus = 'SENT' AND COALESCE(NULLIF(sentAtMs, 0), timestamp) <= ? AND retryCount < 10)
        |        )
        |        ORDER BY contactId ASC
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, staleBefore)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The query selects a single column, so position 0 is read directly instead of being
          // looked up by name.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For each contact with due outgoing rows, returns the smallest timestamp among those due rows.
   * If contact 5 has due rows at timestamps 300 and 200 and a row at 100 that is not yet due, the
   * result is (5, 200), because MIN only sees rows that passed the WHERE filter.
   */
  public override suspend fun getPendingOutboxContacts(now: Long, staleBefore: Long):
      List<PendingOutboxContactRow> {
    // GROUP BY with no ORDER BY leaves the order of the returned contacts unspecified.
    val _sql: String = """
        |
        |        SELECT contactId, MIN(timestamp) AS oldestPendingMs FROM messages
        |        WHERE isMine = 1
        |        AND deliveryStatus != 'SENDING'
        |        AND (
        |            (deliveryStatus IN ('PENDING', 'FAILED') AND (nextRetryAt = 0 OR nextRetryAt <= ?))
        |            OR (deliveryStatus = 'SENT' AND COALESCE(NULLIF(sentAtMs, 0), timestamp) <= ? AND retryCount < 10)
        |        )
        |        GROUP BY contactId
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, staleBefore)
        // The fixed positions 0 and 1 follow the SELECT list contactId, oldestPendingMs. Nothing
        // checks the names, so reordering the SELECT means changing these two constants.
        val _columnIndexOfContactId: Int = 0
        val _columnIndexOfOldestPendingMs: Int = 1
        val _result: MutableList<PendingOutboxContactRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOutboxContactRow
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpOldestPendingMs: Long
          _tmpOldestPendingMs = _stmt.getLong(_columnIndexOfOldestPendingMs)
          _item = PendingOutboxContactRow(_tmpContactId,_tmpOldestPendingMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tells whether getOutgoingToSend would return anything for this contact with the same now and
   * staleBefore, without loading the rows.
   */
  public override suspend fun hasPendingOutbox(
    contactId: Long,
    now: Long,
    staleBefore: Long,
  ): Boolean {
    // COUNT(*) > 0 yields 1 or 0. An aggregate without GROUP BY returns exactly one row even when
    // nothing matches, so the answer comes from that row's value.
    val _sql: String = """
        |
        |        SELECT COUNT(*) > 0 FROM messages
        |        WHERE contactId = ? AND isMine = 1
        |        AND deliveryStatus != 'SENDING'
        |        AND (
        |            (deliveryStatus IN ('PENDING', 'FAILED') AND (nextRetryAt = 0 OR nextRetryAt <= ?))
        |            OR (deliveryStatus = 'SENT' AND COALESCE(NULLIF(sentAtMs, 0), timestamp) <= ? AND retryCount < 10)
        |        )
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, staleBefore)
        val _result: Boolean
        // The one aggregate row is read and its 1 or 0 becomes the Boolean. The else branch gives
        // false if step produces no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every incoming row (isMine = 0) of one contact whose clientMessageId equals the given
   * string, ordered by id. The result is a list, so repeated copies of the same incoming id all
   * come back. An empty list means no incoming row of this contact carries that id.
   */
  public override suspend fun getIncomingByClientId(contactId: Long, clientMessageId: String):
      List<MessageEntity> {
    // clientMessageId = ? never matches a NULL column, so rows stored without a client id are
    // never returned.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE contactId = ? AND isMine = 0 AND clientMessageId = ?
        |        ORDER BY id ASC
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // contactId goes to position 1 and the id string to position 2, matching the order of the
        // two placeholders in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all incoming rows of one contact that carry a clientMessageId, oldest first. Incoming
   * rows stored without one are left out.
   */
  public override suspend fun getIncomingWithClientId(contactId: Long): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE contactId = ? AND isMine = 0 AND clientMessageId IS NOT NULL
        |        ORDER BY timestamp ASC
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a contact's incoming rows whose readAckSent flag is still 0 and that have a
   * clientMessageId, oldest first. An unread row without a clientMessageId stays out of this list,
   * although observeUnreadCountsByContact still counts it.
   */
  public override suspend fun getUnreadIncoming(contactId: Long): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE contactId = ? AND isMine = 0 AND readAckSent = 0
        |        AND clientMessageId IS NOT NULL
        |        ORDER BY timestamp ASC
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits per-contact counts of incoming rows with readAckSent = 0. A contact with no such rows is
   * missing from the list, not listed with 0. If contact 2 has three unread incoming rows and one
   * has a NULL clientMessageId, the count here is 3 while getUnreadIncoming(2) returns two rows.
   */
  public override fun observeUnreadCountsByContact(): Flow<List<ContactUnreadCount>> {
    val _sql: String = """
        |
        |        SELECT contactId, COUNT(*) AS count FROM messages
        |        WHERE isMine = 0 AND readAckSent = 0
        |        GROUP BY contactId
        |        
        """.trimMargin()
    // The flow watches the messages table as a whole, so it runs again after any write, including
    // ones that leave every count the same. Consecutive emissions can therefore be equal.
    return createFlow(db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions 0 and 1 match the SELECT order contactId, count. The aggregate column is read
        // by position, not by its alias.
        val _columnIndexOfContactId: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<ContactUnreadCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactUnreadCount
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpCount: Int
          // COUNT comes back as a 64-bit integer and is narrowed to Int for ContactUnreadCount.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = ContactUnreadCount(_tmpContactId,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns incoming rows from all contacts that still need a delivery acknowledgement:
   * deliveryAckSent is 0 and there is a clientMessageId to acknowledge. markDeliveryAckSent takes
   * rows out of this set.
   */
  public override suspend fun getPendingDeliveryAcks(): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE isMine = 0 AND deliveryAckSent = 0 AND clientMessageId IS NOT NULL
        |        ORDER BY timestamp ASC
        |        
        """.trimMargin()
    // No parameters are bound, because every value in the filter is a constant in the SQL text.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists once, in ascending contactId order, each contact that has at least one row
   * getPendingDeliveryAcks would return. The two queries share the same predicate.
   */
  public override suspend fun getContactIdsWithPendingDeliveryAcks(): List<Long> {
    val _sql: String = """
        |
        |        SELECT DISTINCT contactId FROM messages
        |        WHERE isMine = 0 AND deliveryAckSent = 0 AND clientMessageId IS NOT NULL
        |        ORDER BY contactId ASC
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Per-contact form of getPendingDeliveryAcks: the same predicate plus contactId, oldest
   * timestamp first.
   */
  public override suspend fun getPendingDeliveryAcksForContact(contactId: Long):
      List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE contactId = ? AND isMine = 0 AND deliveryAckSent = 0
        |        AND clientMessageId IS NOT NULL
        |        ORDER BY timestamp ASC
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every outgoing row, from all contacts, whose status is PENDING, SENDING, SENT or
   * FAILED, with no time limit and no ordering. Unlike getOutgoingToSend it ignores nextRetryAt,
   * retryCount and age, and it includes SENDING rows. Rows with any other status text, READ among
   * them, are left out.
   */
  public override suspend fun getStuckOutgoing(): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE isMine = 1 AND deliveryStatus IN ('PENDING', 'SENDING', 'SENT', 'FAILED')
        |        
        """.trimMargin()
    // No parameters: the status list is fixed in the SQL text, so adding a status means editing
    // this string.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Outgoing PENDING rows whose attachmentName or attachmentPath contains beldalor_test. SQLite
   * LIKE ignores ASCII case. The underscore is a one-character wildcard, so for example
   * beldalorXtest also matches. A NULL column never matches.
   */
  public override suspend fun getDebugTestPending(): List<MessageEntity> {
    // There is no ORDER BY, so rows come back in whatever order SQLite reads them. No parameters
    // are bound, because both patterns are part of the SQL text.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE isMine = 1 AND deliveryStatus = 'PENDING'
        |        AND (attachmentName LIKE '%beldalor_test%' OR attachmentPath LIKE '%beldalor_test%')
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row of this contact with the given clientMessageId, or null if there is none.
   * isMine is not filtered, so the row can be incoming or outgoing. With LIMIT 1 and no ORDER BY,
   * SQLite decides which row comes back when several share the id.
   */
  public override suspend fun getByClientMessageId(contactId: Long, clientMessageId: String):
      MessageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE contactId = ? AND clientMessageId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows of both directions whose expiresAt is set, positive and not after now. With now =
   * 1000, expiresAt 1000 is returned because the test is <=, 1001 is not, and 0 or NULL never are.
   */
  public override suspend fun getExpired(now: Long): List<MessageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE expiresAt IS NOT NULL AND expiresAt > 0 AND expiresAt <= ?
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfDeliveryAckSent: Int = getColumnIndexOrThrow(_stmt, "deliveryAckSent")
        val _columnIndexOfReadAckSent: Int = getColumnIndexOrThrow(_stmt, "readAckSent")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfReplyToClientMessageId: Int = getColumnIndexOrThrow(_stmt,
            "replyToClientMessageId")
        val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContactId: Long
          _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentAtMs: Long
          _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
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
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpDeliveryAckSent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryAckSent).toInt()
          _tmpDeliveryAckSent = _tmp_1 != 0
          val _tmpReadAckSent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfReadAckSent).toInt()
          _tmpReadAckSent = _tmp_2 != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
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
              MessageEntity(_tmpId,_tmpContactId,_tmpText,_tmpIsMine,_tmpTimestamp,_tmpSentAtMs,_tmpReceivedAtMs,_tmpMessageType,_tmpAttachmentPath,_tmpAttachmentName,_tmpMimeType,_tmpClientMessageId,_tmpDeliveryStatus,_tmpDeliveryAckSent,_tmpReadAckSent,_tmpRetryCount,_tmpNextRetryAt,_tmpReplyToClientMessageId,_tmpReplyPreview,_tmpExpiresAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id. An unknown id deletes nothing and raises no error. The delete
   * runs in a write transaction, and the observe flows query again after it.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A DELETE or UPDATE produces no rows, so a single step runs it to completion and the
        // returned boolean is not needed. Every write method below works the same way.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes a contact's whole conversation in one statement inside one transaction, so observers
   * see either all of its rows gone or none.
   */
  public override suspend fun deleteAllForContact(contactId: Long): Unit {
    val _sql: String = "DELETE FROM messages WHERE contactId = ?"
    return performSuspending(db, false, true) { _connection ->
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
   * Sets the status of outgoing rows with this clientMessageId in every contact, because contactId
   * is not part of the filter. Unlike updateOutgoingDelivered there is no READ guard, so this call
   * can move a READ row to any other status.
   */
  public override suspend fun updateOutgoingStatus(clientMessageId: String, status: String): Unit {
    val _sql: String = """
        |
        |        UPDATE messages SET deliveryStatus = ?
        |        WHERE clientMessageId = ? AND isMine = 1
        |        
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // status is bound first because the placeholder in SET comes before the one in WHERE in
        // the SQL text.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status unless the row is already READ (a late delivery ack must not step it back),
   * and writes receivedAtMs only while the stored value is still 0, so the first delivery time
   * wins. Example: stored 0, call with 5000, stored becomes 5000. A later call with 7000 leaves it
   * at 5000 and changes only the status.
   */
  public override suspend fun updateOutgoingDelivered(
    clientMessageId: String,
    status: String,
    receivedAtMs: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryStatus = ?,
        |            receivedAtMs = CASE WHEN receivedAtMs = 0 THEN ? ELSE receivedAtMs END
        |        WHERE clientMessageId = ? AND isMine = 1 AND deliveryStatus != 'READ'
        |        
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Three placeholders in text order: status in SET, receivedAtMs inside the CASE, and
        // clientMessageId in WHERE. receivedAtMs is bound even when the CASE keeps the stored
        // value.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, receivedAtMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets readAckSent to 1 on every incoming row of a contact, including rows with no
   * clientMessageId. Afterwards observeUnreadCountsByContact leaves the contact out and
   * getUnreadIncoming returns nothing for it. Rows that already have 1 are written again with the
   * same value.
   */
  public override suspend fun markAllIncomingRead(contactId: Long): Unit {
    val _sql: String = "UPDATE messages SET readAckSent = 1 WHERE contactId = ? AND isMine = 0"
    return performSuspending(db, false, true) { _connection ->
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
   * Sets readAckSent by row id without checking isMine, so an outgoing row's id would be flagged
   * as well.
   */
  public override suspend fun markReadAckSent(id: Long): Unit {
    val _sql: String = "UPDATE messages SET readAckSent = 1 WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks incoming rows with this clientMessageId as read-acknowledged in every contact, because
   * the filter has no contactId. Outgoing rows with the same id are not changed.
   */
  public override suspend fun markReadAckSentByClientId(clientMessageId: String): Unit {
    val _sql: String = "UPDATE messages SET readAckSent = 1 WHERE clientMessageId = ? AND isMine = 0"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks incoming rows with this clientMessageId as delivery-acknowledged in every contact, which
   * takes them out of getPendingDeliveryAcks and its per-contact forms. Outgoing rows with the
   * same id are not changed.
   */
  public override suspend fun markDeliveryAckSent(clientMessageId: String): Unit {
    val _sql: String = "UPDATE messages SET deliveryAckSent = 1 WHERE clientMessageId = ? AND isMine = 0"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves outgoing rows stuck in SENDING back to PENDING once their timestamp is at or before
   * staleBefore, which makes them candidates for the outbox queries again. With staleBefore = 500,
   * SENDING rows at 400 or 500 become PENDING, and one at 600 stays SENDING. nextRetryAt and
   * retryCount are not changed, so a reset row is due only when nextRetryAt is 0 or not after the
   * now given to the outbox query.
   */
  public override suspend fun resetStaleSending(staleBefore: Long): Unit {
    val _sql: String = """
        |
        |        UPDATE messages SET deliveryStatus = 'PENDING'
        |        WHERE isMine = 1 AND deliveryStatus = 'SENDING'
        |        AND timestamp <= ?
        |        
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // staleBefore is compared with timestamp only. The SENT branch of the outbox queries
        // prefers sentAtMs instead.
        _stmt.bindLong(_argIndex, staleBefore)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list. Every column in this class is read and written directly as a Long,
     * Int, Boolean or String, with no type converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
