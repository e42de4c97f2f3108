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
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>

  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      // REPLACE on an existing id deletes the old row first, which cascades to its members,
      // messages and relay cache.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `groups` (`id`,`name`,`createdAt`,`createdByFingerprint`,`localMembershipStatus`,`inviteResponsePending`,`autoDeleteSeconds`,`notificationsMutedUntil`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.createdByFingerprint)
        statement.bindText(5, entity.localMembershipStatus)
        val _tmp: Int = if (entity.inviteResponsePending) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.autoDeleteSeconds)
        statement.bindLong(8, entity.notificationsMutedUntil)
      }
    }
    this.__insertAdapterOfGroupMemberEntity = object : EntityInsertAdapter<GroupMemberEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_members` (`groupId`,`contactId`,`joinedAt`,`membershipStatus`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindLong(2, entity.contactId)
        statement.bindLong(3, entity.joinedAt)
        statement.bindText(4, entity.membershipStatus)
      }
    }
  }

  public override suspend fun insertGroup(group: GroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, group)
  }

  public override suspend fun insertMember(member: GroupMemberEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, member)
  }

  public override fun observeGroups(): Flow<List<GroupEntity>> {
    val _sql: String = "SELECT * FROM groups ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readGroupEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllGroups(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM groups ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readGroupEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getGroup(groupId: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE id=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        __readGroupEntities(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateName(groupId: String, name: String) {
    val _sql: String = "UPDATE groups SET name=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateLocalMembershipStatus(groupId: String, status: String) {
    val _sql: String = "UPDATE groups SET localMembershipStatus=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markInviteResponsePending(groupId: String) {
    val _sql: String = "UPDATE groups SET inviteResponsePending=1 WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markInviteResponseSent(groupId: String) {
    val _sql: String = "UPDATE groups SET inviteResponsePending=0 WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateAutoDeleteSeconds(groupId: String, seconds: Long) {
    val _sql: String = "UPDATE groups SET autoDeleteSeconds=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seconds)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateNotificationsMutedUntil(groupId: String, until: Long) {
    val _sql: String = "UPDATE groups SET notificationsMutedUntil=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, until)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getGroupsWithPendingInviteResponse(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE inviteResponsePending=1 OR localMembershipStatus='LEFT_PENDING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readGroupEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePendingInvites(): Flow<List<GroupEntity>> {
    val _sql: String = "SELECT * FROM groups WHERE localMembershipStatus='PENDING' ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readGroupEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the group row only; members, messages, recipients and the relay cache go with it
   * through their ON DELETE CASCADE foreign keys.
   */
  public override suspend fun deleteGroup(groupId: String) {
    val _sql: String = "DELETE FROM groups WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMembers(groupId: String): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId=? ORDER BY joinedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        __readGroupMemberEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeMembers(groupId: String): Flow<List<GroupMemberEntity>> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId=? ORDER BY joinedAt ASC"
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        __readGroupMemberEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMemberStatus(groupId: String, contactId: Long, status: String) {
    val _sql: String = "UPDATE group_members SET membershipStatus=? WHERE groupId=? AND contactId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, contactId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeMember(groupId: String, contactId: Long) {
    val _sql: String = "DELETE FROM group_members WHERE groupId=? AND contactId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, contactId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getGroupsForContact(contactId: Long): List<GroupEntity> {
    val _sql: String = "SELECT g.* FROM groups g INNER JOIN group_members m ON m.groupId = g.id WHERE m.contactId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        __readGroupEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMemberContactIds(groupId: String): List<Long> {
    val _sql: String = "SELECT contactId FROM group_members WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        __readColumn0(_stmt) { _stmt.getLong(0) }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAcceptedMemberContactIds(groupId: String): List<Long> {
    val _sql: String = "SELECT contactId FROM group_members WHERE groupId = ? AND membershipStatus='ACCEPTED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        __readColumn0(_stmt) { _stmt.getLong(0) }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups this device created (matched by the creator fingerprint) that still have PENDING
   * members. contacts has no fingerprint column, so the creator is matched on groups instead.
   */
  public override suspend fun getGroupIdsWithPendingMemberInvites(creatorFp: String): List<String> {
    val _sql: String = "SELECT DISTINCT m.groupId FROM group_members m INNER JOIN groups g ON g.id = m.groupId WHERE m.membershipStatus='PENDING' AND g.createdByFingerprint = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, creatorFp)
        __readColumn0(_stmt) { _stmt.getText(0) }
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readGroupEntities(_stmt: SQLiteStatement): List<GroupEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfCreatedByFingerprint: Int = getColumnIndexOrThrow(_stmt, "createdByFingerprint")
    val _columnIndexOfLocalMembershipStatus: Int = getColumnIndexOrThrow(_stmt, "localMembershipStatus")
    val _columnIndexOfInviteResponsePending: Int = getColumnIndexOrThrow(_stmt, "inviteResponsePending")
    val _columnIndexOfAutoDeleteSeconds: Int = getColumnIndexOrThrow(_stmt, "autoDeleteSeconds")
    val _columnIndexOfNotificationsMutedUntil: Int = getColumnIndexOrThrow(_stmt, "notificationsMutedUntil")
    val _result: MutableList<GroupEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: GroupEntity
      val _tmpId: String
      _tmpId = _stmt.getText(_columnIndexOfId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpCreatedAt: Long
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpCreatedByFingerprint: String
      _tmpCreatedByFingerprint = _stmt.getText(_columnIndexOfCreatedByFingerprint)
      val _tmpLocalMembershipStatus: String
      _tmpLocalMembershipStatus = _stmt.getText(_columnIndexOfLocalMembershipStatus)
      val _tmpInviteResponsePending: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfInviteResponsePending).toInt()
      _tmpInviteResponsePending = _tmp != 0
      val _tmpAutoDeleteSeconds: Long
      _tmpAutoDeleteSeconds = _stmt.getLong(_columnIndexOfAutoDeleteSeconds)
      val _tmpNotificationsMutedUntil: Long
      _tmpNotificationsMutedUntil = _stmt.getLong(_columnIndexOfNotificationsMutedUntil)
      _item = GroupEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpCreatedByFingerprint,_tmpLocalMembershipStatus,_tmpInviteResponsePending,_tmpAutoDeleteSeconds,_tmpNotificationsMutedUntil)
      _result.add(_item)
    }
    return _result
  }

  private fun __readGroupMemberEntities(_stmt: SQLiteStatement): List<GroupMemberEntity> {
    val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
    val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
    val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
    val _columnIndexOfMembershipStatus: Int = getColumnIndexOrThrow(_stmt, "membershipStatus")
    val _result: MutableList<GroupMemberEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: GroupMemberEntity
      val _tmpGroupId: String
      _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
      val _tmpContactId: Long
      _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
      val _tmpJoinedAt: Long
      _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
      val _tmpMembershipStatus: String
      _tmpMembershipStatus = _stmt.getText(_columnIndexOfMembershipStatus)
      _item = GroupMemberEntity(_tmpGroupId,_tmpContactId,_tmpJoinedAt,_tmpMembershipStatus)
      _result.add(_item)
    }
    return _result
  }

  /**
   * Single-column results are read by position 0.
   */
  private fun <T> __readColumn0(_stmt: SQLiteStatement, _read: () -> T): List<T> {
    val _result: MutableList<T> = mutableListOf()
    while (_stmt.step()) {
      _result.add(_read())
    }
    return _result
  }

  public companion object {
    /**
     * All columns are plain String, Long or Boolean, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
