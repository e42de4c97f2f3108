/*
 * Keeps per-recipient delivery state for group messages in the group_message_recipients table and
 * answers which recipients are due for another attempt. Every method runs its SQL through
 * performSuspending on the shared database: reads pass isReadOnly true without a transaction, and
 * writes pass isReadOnly false inside a transaction. Rows enter through insertRecipient.
 * getAllPending finds messages that have due recipients, getPendingDeliveries lists those
 * recipients, and updateStatus or markRetry record each outcome. Each query prepares its
 * statement, binds arguments by 1-based position in the order the placeholders appear, and closes
 * the statement in a finally block.
 */
package com.beldalor.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "SUSPICIOUS_VALUE_EQUALS", "UNCHECKED_CAST")
class GroupMessageRecipientDao_Impl(
  __db: RoomDatabase,
) : GroupMessageRecipientDao {
  /**
   * Database whose connections every method borrows through performSuspending.
   */
  private val __db: RoomDatabase
  /**
   * insertRecipient reuses this one adapter, so the INSERT text and binding order are defined in
   * one place.
   */
  private val __insertAdapterOfGroupMessageRecipientEntity:
      EntityInsertAdapter<GroupMessageRecipientEntity>

  init {
    this.__db = __db
  }

  init {
    this.__insertAdapterOfGroupMessageRecipientEntity = object :
        EntityInsertAdapter<GroupMessageRecipientEntity>() {
      // OR IGNORE skips a row whose (groupId, clientMessageId, recipientContactId) key already
      // exists. Inserting the same recipient twice therefore keeps its current status, retryCount
      // and nextRetryAt instead of resetting them.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `group_message_recipients` (`groupId`,`clientMessageId`,`recipientContactId`,`status`,`retryCount`,`nextRetryAt`) VALUES (?,?,?,?,?,?)"

      // Positions 1–6 follow the column list in createQuery. retryCount is widened to Long because
      // bindLong is the only integer binder used here.
      protected override fun bind(statement: SQLiteStatement, entity: GroupMessageRecipientEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.clientMessageId)
        statement.bindLong(3, entity.recipientContactId)
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.retryCount.toLong())
        statement.bindLong(6, entity.nextRetryAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, with isReadOnly false and inTransaction true.
   */
  override suspend fun insertRecipient(recipient: GroupMessageRecipientEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMessageRecipientEntity.insert(_connection, recipient)
  }

  /**
   * Returns only recipients that are PENDING or FAILED and whose nextRetryAt is at or before now.
   * For example, a row with nextRetryAt 1000 is returned when now is 1000 but not when now is 999.
   * Rows left at the entity default of 0 are due for any non-negative now.
   */
  override suspend fun getPendingDeliveries(
    groupId: String,
    clientMessageId: String,
    now: Long,
  ): List<GroupMessageRecipientEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM group_message_recipients
        |        WHERE groupId = ? AND clientMessageId = ?
        |        AND status IN ('PENDING', 'FAILED')
        |        AND nextRetryAt <= ?
        |        
        """.trimMargin()
    // Read-only and outside a transaction, so it sees no partial writes of its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        // Indexes are looked up by name because SELECT * returns columns in table order. The
        // lookup throws if a column is missing instead of reading the wrong one.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfRecipientContactId: Int = getColumnIndexOrThrow(_stmt,
            "recipientContactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _result: MutableList<GroupMessageRecipientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageRecipientEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpClientMessageId: String
          _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          val _tmpRecipientContactId: Long
          _tmpRecipientContactId = _stmt.getLong(_columnIndexOfRecipientContactId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRetryCount: Int
          // The integer column is read as Long and narrowed to Int to match the entity field.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          _item = GroupMessageRecipientEntity(_tmpGroupId,_tmpClientMessageId,_tmpRecipientContactId,_tmpStatus,_tmpRetryCount,_tmpNextRetryAt)
          _result.add(_item)
        }
        // Empty when no row matches; this never returns null.
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT folds all due recipients of one message into a single row. For example, two FAILED,
   * due recipients of (g1, m1) yield one GroupPendingRow(g1, m1), and the caller can then pass
   * that pair and the same now to getPendingDeliveries.
   */
  override suspend fun getAllPending(now: Long): List<GroupPendingRow> {
    val _sql: String = """
        |
        |        SELECT DISTINCT groupId, clientMessageId FROM group_message_recipients
        |        WHERE status IN ('PENDING', 'FAILED') AND nextRetryAt <= ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        // Fixed positions 0 and 1 match the explicit SELECT list order, so reordering those
        // columns requires changing these indexes.
        val _columnIndexOfGroupId: Int = 0
        val _columnIndexOfClientMessageId: Int = 1
        val _result: MutableList<GroupPendingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupPendingRow
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpClientMessageId: String
          _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          _item = GroupPendingRow(_tmpGroupId,_tmpClientMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every recipient of the message regardless of status or retry time, using the same
   * name-based column mapping as getPendingDeliveries.
   */
  override suspend fun getRecipients(groupId: String, clientMessageId: String):
      List<GroupMessageRecipientEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM group_message_recipients
        |        WHERE groupId = ? AND clientMessageId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfRecipientContactId: Int = getColumnIndexOrThrow(_stmt,
            "recipientContactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _result: MutableList<GroupMessageRecipientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageRecipientEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpClientMessageId: String
          _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          val _tmpRecipientContactId: Long
          _tmpRecipientContactId = _stmt.getLong(_columnIndexOfRecipientContactId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          _item = GroupMessageRecipientEntity(_tmpGroupId,_tmpClientMessageId,_tmpRecipientContactId,_tmpStatus,_tmpRetryCount,_tmpNextRetryAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only status and leaves retryCount and nextRetryAt as they are. If no row has the given
   * key, nothing changes and no error is raised.
   */
  override suspend fun updateStatus(
    groupId: String,
    clientMessageId: String,
    recipientContactId: Long,
    status: String,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE group_message_recipients SET status = ?
        |        WHERE groupId = ? AND clientMessageId = ?
        |        AND recipientContactId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // status binds to ?1 because the SET placeholder comes before the three WHERE
        // placeholders.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, recipientContactId)
        // A single step executes the UPDATE; the changed-row count is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one recipient FAILED, adds 1 to its stored retryCount in SQL, and stores the caller's
   * nextRetryAt. For example, retryCount 2 with nextRetryAt 5000 becomes retryCount 3, and
   * getPendingDeliveries returns the row again once now reaches 5000.
   */
  override suspend fun markRetry(
    groupId: String,
    clientMessageId: String,
    recipientContactId: Long,
    nextRetryAt: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE group_message_recipients
        |        SET status = 'FAILED', retryCount = retryCount + 1, nextRetryAt = ?
        |        WHERE groupId = ? AND clientMessageId = ?
        |        AND recipientContactId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // nextRetryAt is ?1 because it is the only SET placeholder; the WHERE key follows as ?2 to
        // ?4.
        _stmt.bindLong(_argIndex, nextRetryAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 3
        _stmt.bindText(_argIndex, clientMessageId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, recipientContactId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty, because every column maps to String, Long or Int without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
