package com.beldalor.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
@Generated(value = ["androidx.room.RoomProcessor"])
class BeldaLorDatabase_Impl : BeldaLorDatabase() {
  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _messageAttachmentDao: Lazy<MessageAttachmentDao> = lazy {
    MessageAttachmentDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _groupMessageDao: Lazy<GroupMessageDao> = lazy {
    GroupMessageDao_Impl(this)
  }

  private val _groupMessageRecipientDao: Lazy<GroupMessageRecipientDao> = lazy {
    GroupMessageRecipientDao_Impl(this)
  }

  private val _groupRelayCacheDao: Lazy<GroupRelayCacheDao> = lazy {
    GroupRelayCacheDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(18, "cefaec26f0e4f0b1b8f9f7e1dad48685", "2360bd3b92fb7d1264dc692f07049590") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `ipAddress` TEXT NOT NULL, `port` INTEGER NOT NULL, `avatarPath` TEXT, `publicKey` TEXT, `onionAddress` TEXT, `lanHint` TEXT, `lanNetworkId` TEXT, `verified` INTEGER NOT NULL, `autoDeleteSeconds` INTEGER NOT NULL, `compressImages` INTEGER NOT NULL, `notificationsMuted` INTEGER NOT NULL, `notificationsMutedUntil` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contacts_ipAddress` ON `contacts` (`ipAddress`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contacts_publicKey` ON `contacts` (`publicKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactId` INTEGER NOT NULL, `text` TEXT NOT NULL, `isMine` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `sentAtMs` INTEGER NOT NULL, `receivedAtMs` INTEGER NOT NULL, `messageType` TEXT NOT NULL, `attachmentPath` TEXT, `attachmentName` TEXT, `mimeType` TEXT, `clientMessageId` TEXT, `deliveryStatus` TEXT NOT NULL, `deliveryAckSent` INTEGER NOT NULL, `readAckSent` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `nextRetryAt` INTEGER NOT NULL, `replyToClientMessageId` TEXT, `replyPreview` TEXT, `expiresAt` INTEGER, FOREIGN KEY(`contactId`) REFERENCES `contacts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_contactId` ON `messages` (`contactId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_clientMessageId` ON `messages` (`clientMessageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_attachments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageId` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `fileName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `messageType` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, FOREIGN KEY(`messageId`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_attachments_messageId` ON `message_attachments` (`messageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `createdByFingerprint` TEXT NOT NULL, `localMembershipStatus` TEXT NOT NULL, `inviteResponsePending` INTEGER NOT NULL, `autoDeleteSeconds` INTEGER NOT NULL, `notificationsMutedUntil` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`groupId` TEXT NOT NULL, `contactId` INTEGER NOT NULL, `joinedAt` INTEGER NOT NULL, `membershipStatus` TEXT NOT NULL, PRIMARY KEY(`groupId`, `contactId`), FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`contactId`) REFERENCES `contacts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_members_contactId` ON `group_members` (`contactId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `clientMessageId` TEXT NOT NULL, `senderFingerprint` TEXT NOT NULL, `senderName` TEXT NOT NULL, `text` TEXT NOT NULL, `logicalTimestamp` INTEGER NOT NULL, `sentAtMs` INTEGER NOT NULL, `receivedAtMs` INTEGER NOT NULL, `isMine` INTEGER NOT NULL, `deliveryStatus` TEXT NOT NULL, `messageType` TEXT NOT NULL, `attachmentPath` TEXT, `attachmentName` TEXT, `mimeType` TEXT, `replyToClientMessageId` TEXT, `replyPreview` TEXT, `expiresAt` INTEGER, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_groupId` ON `group_messages` (`groupId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_messages_groupId_clientMessageId` ON `group_messages` (`groupId`, `clientMessageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_message_recipients` (`groupId` TEXT NOT NULL, `clientMessageId` TEXT NOT NULL, `recipientContactId` INTEGER NOT NULL, `status` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `nextRetryAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `clientMessageId`, `recipientContactId`), FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`recipientContactId`) REFERENCES `contacts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_message_recipients_recipientContactId` ON `group_message_recipients` (`recipientContactId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_relay_cache` (`groupId` TEXT NOT NULL, `clientMessageId` TEXT NOT NULL, `senderFingerprint` TEXT NOT NULL, `senderName` TEXT NOT NULL, `text` TEXT NOT NULL, `logicalTimestamp` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, `messageType` TEXT NOT NULL, `attachmentName` TEXT, `mimeType` TEXT, `replyToClientMessageId` TEXT, `replyPreview` TEXT, PRIMARY KEY(`groupId`, `clientMessageId`), FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_relay_cache_groupId_logicalTimestamp` ON `group_relay_cache` (`groupId`, `logicalTimestamp`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cefaec26f0e4f0b1b8f9f7e1dad48685')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `message_attachments`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_members`")
        connection.execSQL("DROP TABLE IF EXISTS `group_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `group_message_recipients`")
        connection.execSQL("DROP TABLE IF EXISTS `group_relay_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("ipAddress", TableInfo.Column("ipAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("avatarPath", TableInfo.Column("avatarPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("publicKey", TableInfo.Column("publicKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("onionAddress", TableInfo.Column("onionAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lanHint", TableInfo.Column("lanHint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lanNetworkId", TableInfo.Column("lanNetworkId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("autoDeleteSeconds", TableInfo.Column("autoDeleteSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("compressImages", TableInfo.Column("compressImages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("notificationsMuted", TableInfo.Column("notificationsMuted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("notificationsMutedUntil", TableInfo.Column("notificationsMutedUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesContacts.add(TableInfo.Index("index_contacts_ipAddress", true, listOf("ipAddress"), listOf("ASC")))
        _indicesContacts.add(TableInfo.Index("index_contacts_publicKey", true, listOf("publicKey"), listOf("ASC")))
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(com.beldalor.data.db.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactId", TableInfo.Column("contactId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sentAtMs", TableInfo.Column("sentAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("receivedAtMs", TableInfo.Column("receivedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageType", TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("attachmentPath", TableInfo.Column("attachmentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("attachmentName", TableInfo.Column("attachmentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deliveryStatus", TableInfo.Column("deliveryStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deliveryAckSent", TableInfo.Column("deliveryAckSent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("readAckSent", TableInfo.Column("readAckSent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("nextRetryAt", TableInfo.Column("nextRetryAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToClientMessageId", TableInfo.Column("replyToClientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyPreview", TableInfo.Column("replyPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMessages.add(TableInfo.ForeignKey("contacts", "CASCADE", "NO ACTION", listOf("contactId"), listOf("id")))
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_contactId", false, listOf("contactId"), listOf("ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_clientMessageId", false, listOf("clientMessageId"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.beldalor.data.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsMessageAttachments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageAttachments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("messageId", TableInfo.Column("messageId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("messageType", TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMessageAttachments.add(TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", listOf("messageId"), listOf("id")))
        val _indicesMessageAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessageAttachments.add(TableInfo.Index("index_message_attachments_messageId", false, listOf("messageId"), listOf("ASC")))
        val _infoMessageAttachments: TableInfo = TableInfo("message_attachments", _columnsMessageAttachments, _foreignKeysMessageAttachments, _indicesMessageAttachments)
        val _existingMessageAttachments: TableInfo = read(connection, "message_attachments")
        if (!_infoMessageAttachments.equals(_existingMessageAttachments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_attachments(com.beldalor.data.db.MessageAttachmentEntity).
              | Expected:
              |""".trimMargin() + _infoMessageAttachments + """
              |
              | Found:
              |""".trimMargin() + _existingMessageAttachments)
        }
        val _columnsGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroups.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("createdByFingerprint", TableInfo.Column("createdByFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("localMembershipStatus", TableInfo.Column("localMembershipStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("inviteResponsePending", TableInfo.Column("inviteResponsePending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("autoDeleteSeconds", TableInfo.Column("autoDeleteSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("notificationsMutedUntil", TableInfo.Column("notificationsMutedUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroups: TableInfo = TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups)
        val _existingGroups: TableInfo = read(connection, "groups")
        if (!_infoGroups.equals(_existingGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |groups(com.beldalor.data.db.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroups + """
              |
              | Found:
              |""".trimMargin() + _existingGroups)
        }
        val _columnsGroupMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMembers.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("contactId", TableInfo.Column("contactId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("membershipStatus", TableInfo.Column("membershipStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupMembers.add(TableInfo.ForeignKey("groups", "CASCADE", "NO ACTION", listOf("groupId"), listOf("id")))
        _foreignKeysGroupMembers.add(TableInfo.ForeignKey("contacts", "CASCADE", "NO ACTION", listOf("contactId"), listOf("id")))
        val _indicesGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMembers.add(TableInfo.Index("index_group_members_contactId", false, listOf("contactId"), listOf("ASC")))
        val _infoGroupMembers: TableInfo = TableInfo("group_members", _columnsGroupMembers, _foreignKeysGroupMembers, _indicesGroupMembers)
        val _existingGroupMembers: TableInfo = read(connection, "group_members")
        if (!_infoGroupMembers.equals(_existingGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_members(com.beldalor.data.db.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMembers + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMembers)
        }
        val _columnsGroupMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("senderFingerprint", TableInfo.Column("senderFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("logicalTimestamp", TableInfo.Column("logicalTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("sentAtMs", TableInfo.Column("sentAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("receivedAtMs", TableInfo.Column("receivedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("deliveryStatus", TableInfo.Column("deliveryStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("messageType", TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("attachmentPath", TableInfo.Column("attachmentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("attachmentName", TableInfo.Column("attachmentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("replyToClientMessageId", TableInfo.Column("replyToClientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("replyPreview", TableInfo.Column("replyPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupMessages.add(TableInfo.ForeignKey("groups", "CASCADE", "NO ACTION", listOf("groupId"), listOf("id")))
        val _indicesGroupMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_groupId_clientMessageId", true, listOf("groupId", "clientMessageId"), listOf("ASC", "ASC")))
        val _infoGroupMessages: TableInfo = TableInfo("group_messages", _columnsGroupMessages, _foreignKeysGroupMessages, _indicesGroupMessages)
        val _existingGroupMessages: TableInfo = read(connection, "group_messages")
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_messages(com.beldalor.data.db.GroupMessageEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessages + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessages)
        }
        val _columnsGroupMessageRecipients: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMessageRecipients.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageRecipients.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageRecipients.put("recipientContactId", TableInfo.Column("recipientContactId", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageRecipients.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageRecipients.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageRecipients.put("nextRetryAt", TableInfo.Column("nextRetryAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessageRecipients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupMessageRecipients.add(TableInfo.ForeignKey("groups", "CASCADE", "NO ACTION", listOf("groupId"), listOf("id")))
        _foreignKeysGroupMessageRecipients.add(TableInfo.ForeignKey("contacts", "CASCADE", "NO ACTION", listOf("recipientContactId"), listOf("id")))
        val _indicesGroupMessageRecipients: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMessageRecipients.add(TableInfo.Index("index_group_message_recipients_recipientContactId", false, listOf("recipientContactId"), listOf("ASC")))
        val _infoGroupMessageRecipients: TableInfo = TableInfo("group_message_recipients", _columnsGroupMessageRecipients, _foreignKeysGroupMessageRecipients, _indicesGroupMessageRecipients)
        val _existingGroupMessageRecipients: TableInfo = read(connection, "group_message_recipients")
        if (!_infoGroupMessageRecipients.equals(_existingGroupMessageRecipients)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_message_recipients(com.beldalor.data.db.GroupMessageRecipientEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessageRecipients + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessageRecipients)
        }
        val _columnsGroupRelayCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupRelayCache.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("senderFingerprint", TableInfo.Column("senderFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("logicalTimestamp", TableInfo.Column("logicalTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("messageType", TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("attachmentName", TableInfo.Column("attachmentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("replyToClientMessageId", TableInfo.Column("replyToClientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupRelayCache.put("replyPreview", TableInfo.Column("replyPreview", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupRelayCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupRelayCache.add(TableInfo.ForeignKey("groups", "CASCADE", "NO ACTION", listOf("groupId"), listOf("id")))
        val _indicesGroupRelayCache: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupRelayCache.add(TableInfo.Index("index_group_relay_cache_groupId_logicalTimestamp", false, listOf("groupId", "logicalTimestamp"), listOf("ASC", "ASC")))
        val _infoGroupRelayCache: TableInfo = TableInfo("group_relay_cache", _columnsGroupRelayCache, _foreignKeysGroupRelayCache, _indicesGroupRelayCache)
        val _existingGroupRelayCache: TableInfo = read(connection, "group_relay_cache")
        if (!_infoGroupRelayCache.equals(_existingGroupRelayCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_relay_cache(com.beldalor.data.db.GroupRelayCacheEntity).
              | Expected:
              |""".trimMargin() + _infoGroupRelayCache + """
              |
              | Found:
              |""".trimMargin() + _existingGroupRelayCache)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts", "messages", "message_attachments", "groups", "group_members", "group_messages", "group_message_recipients", "group_relay_cache")
  }

  public override fun clearAllTables() {
    super.performClear(true, "contacts", "messages", "message_attachments", "groups", "group_members", "group_messages", "group_message_recipients", "group_relay_cache")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageAttachmentDao::class, MessageAttachmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMessageDao::class, GroupMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMessageRecipientDao::class, GroupMessageRecipientDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupRelayCacheDao::class, GroupRelayCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun messageAttachmentDao(): MessageAttachmentDao = _messageAttachmentDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun groupMessageDao(): GroupMessageDao = _groupMessageDao.value

  public override fun groupMessageRecipientDao(): GroupMessageRecipientDao = _groupMessageRecipientDao.value

  public override fun groupRelayCacheDao(): GroupRelayCacheDao = _groupRelayCacheDao.value
}
