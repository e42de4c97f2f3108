/*
 * Binds a MessageEntity into a full-row UPDATE for Room, matched by id. Every column is written
 * from the entity, so any column changed by a targeted DAO query after the entity was read is
 * overwritten with the entity's older value. Callers should therefore load the row fresh before
 * updating it. When no row has the entity's id, nothing changes.
 */
package com.beldalor.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageUpdateAdapter : EntityDeleteOrUpdateAdapter<MessageEntity>() {
  /**
   * There are 21 placeholders: 20 set every column, including id, and the last is the id in WHERE.
   * OR ABORT makes a constraint violation fail and throw.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `messages` SET `id` = ?,`contactId` = ?,`text` = ?,`isMine` = ?,`timestamp` = ?,`sentAtMs` = ?,`receivedAtMs` = ?,`messageType` = ?,`attachmentPath` = ?,`attachmentName` = ?,`mimeType` = ?,`clientMessageId` = ?,`deliveryStatus` = ?,`deliveryAckSent` = ?,`readAckSent` = ?,`retryCount` = ?,`nextRetryAt` = ?,`replyToClientMessageId` = ?,`replyPreview` = ?,`expiresAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    // Position 1 writes id back to the same value that position 21 matches on, so the key stays
    // unchanged.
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
    // Writing deliveryStatus here ignores the guard updateOutgoingDelivered applies, so an entity
    // holding 'sending' will replace a stored 'read'.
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
    // This is the WHERE id, and it must stay last to match the final placeholder.
    statement.bindLong(21, entity.id)
  }
}
