/*
 * Maps rows of the contacts table to ContactEntity objects and back, implementing ContactDao on
 * top of a RoomDatabase. Writes go through two adapters built once in the constructor. Their bind
 * methods put entity fields into numbered SQL parameters, and that order must match the column
 * lists in their SQL. Reads prepare a SELECT, find each column by name, step through the rows,
 * rebuild entities and close the statement in a finally block. Suspending methods run through
 * performSuspending, while observeAll and observeById return flows that re-run their query
 * whenever the contacts table is reported changed.
 */
package com.beldalor.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ANNOTATION_TARGETS_NON_EXISTENT_ACCESSOR", "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST", "DEPRECATION")
/**
 * Implements the ContactDao operations below against the given database. The only state kept
 * between calls is the database handle and the two reusable adapters, so one instance serves all
 * callers.
 */
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * Database handle passed to performSuspending and createFlow by every method; it supplies the
   * connection each block receives.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and reused for every insert; turns one ContactEntity into one INSERT and
   * reports the new row id through insertAndReturnId.
   */
  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>

  /**
   * Created once in init and reused for every update; rewrites all fifteen columns of the row
   * whose id equals the entity's id.
   */
  private val __updateAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>
  /**
   * The constructor parameter has the same name as the field, so this.__db is needed to assign the
   * field; the adapters are created afterwards and do not read it.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      // Fifteen columns and fifteen placeholders, matched by position to the bind calls below.
      // nullif(?, 0) turns an id of 0 into NULL, so the database picks the key; any other id is
      // written as given. Example: id 0 binds 0, nullif yields NULL and the row gets the next key;
      // id 7 inserts row 7. OR ABORT makes a clash with an existing id fail the statement.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `contacts` (`id`,`name`,`ipAddress`,`port`,`avatarPath`,`publicKey`,`onionAddress`,`lanHint`,`lanNetworkId`,`verified`,`autoDeleteSeconds`,`compressImages`,`notificationsMuted`,`notificationsMutedUntil`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes start at 1 and follow the column list in createQuery. Reordering one
      // without the other would write values into the wrong columns. Non-null fields are bound
      // directly; nullable strings are bound as SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        // The id is bound as-is; the nullif in the SQL, not this code, decides whether 0 becomes
        // NULL.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.ipAddress)
        // port is an Int widened to a Long because integers are bound through bindLong.
        statement.bindLong(4, entity.port.toLong())
        // Copied into a local so the compiler can treat it as non-null in the else branch; the
        // same pattern repeats for each nullable text field.
        val _tmpAvatarPath: String? = entity.avatarPath
        if (_tmpAvatarPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAvatarPath)
        }
        val _tmpPublicKey: String? = entity.publicKey
        if (_tmpPublicKey == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPublicKey)
        }
        val _tmpOnionAddress: String? = entity.onionAddress
        if (_tmpOnionAddress == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOnionAddress)
        }
        val _tmpLanHint: String? = entity.lanHint
        if (_tmpLanHint == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLanHint)
        }
        val _tmpLanNetworkId: String? = entity.lanNetworkId
        if (_tmpLanNetworkId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLanNetworkId)
        }
        // Booleans are stored as integers: true becomes 1 and false 0. The readers below map any
        // non-zero value back to true.
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.autoDeleteSeconds)
        val _tmp_1: Int = if (entity.compressImages) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.notificationsMuted) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        // Bound unchanged. A 0 here is stored as 0, not turned into NULL; only the id column in
        // the insert SQL gets that treatment.
        statement.bindLong(14, entity.notificationsMutedUntil)
        statement.bindLong(15, entity.createdAt)
      }
    }
    // Sets every column, id included, from the entity and finds the row with WHERE id = ? bound to
    // the same id. An entity whose id matches no row changes nothing and raises no error here. OR
    // ABORT makes a constraint failure stop the statement.
    this.__updateAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `contacts` SET `id` = ?,`name` = ?,`ipAddress` = ?,`port` = ?,`avatarPath` = ?,`publicKey` = ?,`onionAddress` = ?,`lanHint` = ?,`lanNetworkId` = ?,`verified` = ?,`autoDeleteSeconds` = ?,`compressImages` = ?,`notificationsMuted` = ?,`notificationsMutedUntil` = ?,`createdAt` = ? WHERE `id` = ?"

      // Binds the same fifteen values in the same order as the insert adapter, then binds the id a
      // second time for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.ipAddress)
        statement.bindLong(4, entity.port.toLong())
        val _tmpAvatarPath: String? = entity.avatarPath
        if (_tmpAvatarPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAvatarPath)
        }
        val _tmpPublicKey: String? = entity.publicKey
        if (_tmpPublicKey == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPublicKey)
        }
        val _tmpOnionAddress: String? = entity.onionAddress
        if (_tmpOnionAddress == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOnionAddress)
        }
        val _tmpLanHint: String? = entity.lanHint
        if (_tmpLanHint == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLanHint)
        }
        val _tmpLanNetworkId: String? = entity.lanNetworkId
        if (_tmpLanNetworkId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLanNetworkId)
        }
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.autoDeleteSeconds)
        val _tmp_1: Int = if (entity.compressImages) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.notificationsMuted) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        statement.bindLong(14, entity.notificationsMutedUntil)
        statement.bindLong(15, entity.createdAt)
        // Parameters 1 and 16 both take entity.id, so an update cannot move a row to a new id. It
        // only changes a row that already holds that id.
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * The arguments false and true run the insert on a writable connection inside a transaction,
   * suspending the caller until it is done. It returns the row id SQLite reports for the new row,
   * which for an entity with id 0 is the key the database generated.
   */
  public override suspend fun insert(contact: ContactEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfContactEntity.insertAndReturnId(_connection, contact)
    _result
  }

  /**
   * Runs on a writable connection inside a transaction. The row count from handle is discarded, so
   * the result is Unit whether or not a row matched.
   */
  public override suspend fun update(contact: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfContactEntity.handle(_connection, contact)
  }

  /**
   * Returns a flow that runs the query when collected and again each time the contacts table is
   * invalidated, emitting a new list each time. An empty table emits an empty list.
   */
  public override fun observeAll(): Flow<List<ContactEntity>> {
    // Rows come sorted by name ascending under the column's collation; rows with equal names have
    // no fixed order between them.
    val _sql: String = "SELECT * FROM contacts ORDER BY name ASC"
    // false means the block is not wrapped in a transaction. The table array tells Room which
    // table's changes re-trigger the block.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * returns them in table order. If a column is
        // missing, getColumnIndexOrThrow throws and the flow fails instead of reading the wrong
        // column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfOnionAddress: Int = getColumnIndexOrThrow(_stmt, "onionAddress")
        val _columnIndexOfLanHint: Int = getColumnIndexOrThrow(_stmt, "lanHint")
        val _columnIndexOfLanNetworkId: Int = getColumnIndexOrThrow(_stmt, "lanNetworkId")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAutoDeleteSeconds: Int = getColumnIndexOrThrow(_stmt, "autoDeleteSeconds")
        val _columnIndexOfCompressImages: Int = getColumnIndexOrThrow(_stmt, "compressImages")
        val _columnIndexOfNotificationsMuted: Int = getColumnIndexOrThrow(_stmt, "notificationsMuted")
        val _columnIndexOfNotificationsMutedUntil: Int = getColumnIndexOrThrow(_stmt,
            "notificationsMutedUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Gets one entity per row, in the order the query returns them.
        val _result: MutableList<ContactEntity> = mutableListOf()
        // step returns true while a row is ready and false after the last one, so an empty result
        // ends the loop at once.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          // name and ipAddress are read without a null check because the entity declares them
          // non-null.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          // Stored as a 64-bit integer and narrowed back to Int; a port written through the
          // adapters, such as 8080, reads back as 8080.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          // Each nullable text column is checked with isNull first, so SQL NULL becomes Kotlin
          // null.
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpPublicKey: String?
          if (_stmt.isNull(_columnIndexOfPublicKey)) {
            _tmpPublicKey = null
          } else {
            _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          }
          val _tmpOnionAddress: String?
          if (_stmt.isNull(_columnIndexOfOnionAddress)) {
            _tmpOnionAddress = null
          } else {
            _tmpOnionAddress = _stmt.getText(_columnIndexOfOnionAddress)
          }
          val _tmpLanHint: String?
          if (_stmt.isNull(_columnIndexOfLanHint)) {
            _tmpLanHint = null
          } else {
            _tmpLanHint = _stmt.getText(_columnIndexOfLanHint)
          }
          val _tmpLanNetworkId: String?
          if (_stmt.isNull(_columnIndexOfLanNetworkId)) {
            _tmpLanNetworkId = null
          } else {
            _tmpLanNetworkId = _stmt.getText(_columnIndexOfLanNetworkId)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          // Read as a Long, narrowed to Int, then compared with 0.
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          // Any non-zero stored value reads as true: 1 gives true, 0 gives false, and a 2 written
          // by other code would also give true.
          _tmpVerified = _tmp != 0
          val _tmpAutoDeleteSeconds: Long
          _tmpAutoDeleteSeconds = _stmt.getLong(_columnIndexOfAutoDeleteSeconds)
          val _tmpCompressImages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompressImages).toInt()
          _tmpCompressImages = _tmp_1 != 0
          val _tmpNotificationsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsMuted).toInt()
          _tmpNotificationsMuted = _tmp_2 != 0
          val _tmpNotificationsMutedUntil: Long
          _tmpNotificationsMutedUntil = _stmt.getLong(_columnIndexOfNotificationsMutedUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are positional and must follow the order of the ContactEntity constructor's
          // parameters.
          _item =
              ContactEntity(_tmpId,_tmpName,_tmpIpAddress,_tmpPort,_tmpAvatarPath,_tmpPublicKey,_tmpOnionAddress,_tmpLanHint,_tmpLanNetworkId,_tmpVerified,_tmpAutoDeleteSeconds,_tmpCompressImages,_tmpNotificationsMuted,_tmpNotificationsMutedUntil,_tmpCreatedAt)
          _result.add(_item)
        }
        // The list is the block's result and becomes the value the flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as observeAll, but read once. The arguments true and false run it
   * on a read-only connection outside a transaction. Later changes are not reflected in the
   * returned list.
   */
  public override suspend fun listAll(): List<ContactEntity> {
    val _sql: String = "SELECT * FROM contacts ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfOnionAddress: Int = getColumnIndexOrThrow(_stmt, "onionAddress")
        val _columnIndexOfLanHint: Int = getColumnIndexOrThrow(_stmt, "lanHint")
        val _columnIndexOfLanNetworkId: Int = getColumnIndexOrThrow(_stmt, "lanNetworkId")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAutoDeleteSeconds: Int = getColumnIndexOrThrow(_stmt, "autoDeleteSeconds")
        val _columnIndexOfCompressImages: Int = getColumnIndexOrThrow(_stmt, "compressImages")
        val _columnIndexOfNotificationsMuted: Int = getColumnIndexOrThrow(_stmt, "notificationsMuted")
        val _columnIndexOfNotificationsMutedUntil: Int = getColumnIndexOrThrow(_stmt,
            "notificationsMutedUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ContactEntity> = mutableListOf()
        // Rows are rebuilt with the same conversions as observeAll. A change to the column mapping
        // must be repeated in every reader in this class to keep them in step.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpPublicKey: String?
          if (_stmt.isNull(_columnIndexOfPublicKey)) {
            _tmpPublicKey = null
          } else {
            _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          }
          val _tmpOnionAddress: String?
          if (_stmt.isNull(_columnIndexOfOnionAddress)) {
            _tmpOnionAddress = null
          } else {
            _tmpOnionAddress = _stmt.getText(_columnIndexOfOnionAddress)
          }
          val _tmpLanHint: String?
          if (_stmt.isNull(_columnIndexOfLanHint)) {
            _tmpLanHint = null
          } else {
            _tmpLanHint = _stmt.getText(_columnIndexOfLanHint)
          }
          val _tmpLanNetworkId: String?
          if (_stmt.isNull(_columnIndexOfLanNetworkId)) {
            _tmpLanNetworkId = null
          } else {
            _tmpLanNetworkId = _stmt.getText(_columnIndexOfLanNetworkId)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpAutoDeleteSeconds: Long
          _tmpAutoDeleteSeconds = _stmt.getLong(_columnIndexOfAutoDeleteSeconds)
          val _tmpCompressImages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompressImages).toInt()
          _tmpCompressImages = _tmp_1 != 0
          val _tmpNotificationsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsMuted).toInt()
          _tmpNotificationsMuted = _tmp_2 != 0
          val _tmpNotificationsMutedUntil: Long
          _tmpNotificationsMutedUntil = _stmt.getLong(_columnIndexOfNotificationsMutedUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              ContactEntity(_tmpId,_tmpName,_tmpIpAddress,_tmpPort,_tmpAvatarPath,_tmpPublicKey,_tmpOnionAddress,_tmpLanHint,_tmpLanNetworkId,_tmpVerified,_tmpAutoDeleteSeconds,_tmpCompressImages,_tmpNotificationsMuted,_tmpNotificationsMutedUntil,_tmpCreatedAt)
          _result.add(_item)
        }
        // Returned through performSuspending as the method's result; an empty table gives an empty
        // list, never null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the contact with this id and returns null when none exists.
   */
  public override suspend fun getById(id: Long): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE id = ?"
    // Read-only connection, no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameters are numbered from 1; the single placeholder takes the id.
      var _argIndex: Int = 1
      try {
        // The bind happens inside try, so a failure here still closes the statement.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfOnionAddress: Int = getColumnIndexOrThrow(_stmt, "onionAddress")
        val _columnIndexOfLanHint: Int = getColumnIndexOrThrow(_stmt, "lanHint")
        val _columnIndexOfLanNetworkId: Int = getColumnIndexOrThrow(_stmt, "lanNetworkId")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAutoDeleteSeconds: Int = getColumnIndexOrThrow(_stmt, "autoDeleteSeconds")
        val _columnIndexOfCompressImages: Int = getColumnIndexOrThrow(_stmt, "compressImages")
        val _columnIndexOfNotificationsMuted: Int = getColumnIndexOrThrow(_stmt, "notificationsMuted")
        val _columnIndexOfNotificationsMutedUntil: Int = getColumnIndexOrThrow(_stmt,
            "notificationsMutedUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Only one step is taken: the first row, if any, becomes the result, and no further row is
        // read.
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpPublicKey: String?
          if (_stmt.isNull(_columnIndexOfPublicKey)) {
            _tmpPublicKey = null
          } else {
            _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          }
          val _tmpOnionAddress: String?
          if (_stmt.isNull(_columnIndexOfOnionAddress)) {
            _tmpOnionAddress = null
          } else {
            _tmpOnionAddress = _stmt.getText(_columnIndexOfOnionAddress)
          }
          val _tmpLanHint: String?
          if (_stmt.isNull(_columnIndexOfLanHint)) {
            _tmpLanHint = null
          } else {
            _tmpLanHint = _stmt.getText(_columnIndexOfLanHint)
          }
          val _tmpLanNetworkId: String?
          if (_stmt.isNull(_columnIndexOfLanNetworkId)) {
            _tmpLanNetworkId = null
          } else {
            _tmpLanNetworkId = _stmt.getText(_columnIndexOfLanNetworkId)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpAutoDeleteSeconds: Long
          _tmpAutoDeleteSeconds = _stmt.getLong(_columnIndexOfAutoDeleteSeconds)
          val _tmpCompressImages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompressImages).toInt()
          _tmpCompressImages = _tmp_1 != 0
          val _tmpNotificationsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsMuted).toInt()
          _tmpNotificationsMuted = _tmp_2 != 0
          val _tmpNotificationsMutedUntil: Long
          _tmpNotificationsMutedUntil = _stmt.getLong(_columnIndexOfNotificationsMutedUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ContactEntity(_tmpId,_tmpName,_tmpIpAddress,_tmpPort,_tmpAvatarPath,_tmpPublicKey,_tmpOnionAddress,_tmpLanHint,_tmpLanNetworkId,_tmpVerified,_tmpAutoDeleteSeconds,_tmpCompressImages,_tmpNotificationsMuted,_tmpNotificationsMutedUntil,_tmpCreatedAt)
        } else {
          // No row has this id, so the method returns null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getById: emits the matching contact or null. The query is re-run when any row of
   * the contacts table changes, not only this one.
   */
  public override fun observeById(id: Long): Flow<ContactEntity?> {
    val _sql: String = "SELECT * FROM contacts WHERE id = ?"
    // Not in a transaction; "contacts" names the table whose changes re-trigger the query.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // id is captured when observeById is called and bound again on every re-run, so the flow
        // always follows that one id.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfOnionAddress: Int = getColumnIndexOrThrow(_stmt, "onionAddress")
        val _columnIndexOfLanHint: Int = getColumnIndexOrThrow(_stmt, "lanHint")
        val _columnIndexOfLanNetworkId: Int = getColumnIndexOrThrow(_stmt, "lanNetworkId")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAutoDeleteSeconds: Int = getColumnIndexOrThrow(_stmt, "autoDeleteSeconds")
        val _columnIndexOfCompressImages: Int = getColumnIndexOrThrow(_stmt, "compressImages")
        val _columnIndexOfNotificationsMuted: Int = getColumnIndexOrThrow(_stmt, "notificationsMuted")
        val _columnIndexOfNotificationsMutedUntil: Int = getColumnIndexOrThrow(_stmt,
            "notificationsMutedUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpPublicKey: String?
          if (_stmt.isNull(_columnIndexOfPublicKey)) {
            _tmpPublicKey = null
          } else {
            _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          }
          val _tmpOnionAddress: String?
          if (_stmt.isNull(_columnIndexOfOnionAddress)) {
            _tmpOnionAddress = null
          } else {
            _tmpOnionAddress = _stmt.getText(_columnIndexOfOnionAddress)
          }
          val _tmpLanHint: String?
          if (_stmt.isNull(_columnIndexOfLanHint)) {
            _tmpLanHint = null
          } else {
            _tmpLanHint = _stmt.getText(_columnIndexOfLanHint)
          }
          val _tmpLanNetworkId: String?
          if (_stmt.isNull(_columnIndexOfLanNetworkId)) {
            _tmpLanNetworkId = null
          } else {
            _tmpLanNetworkId = _stmt.getText(_columnIndexOfLanNetworkId)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpAutoDeleteSeconds: Long
          _tmpAutoDeleteSeconds = _stmt.getLong(_columnIndexOfAutoDeleteSeconds)
          val _tmpCompressImages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompressImages).toInt()
          _tmpCompressImages = _tmp_1 != 0
          val _tmpNotificationsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsMuted).toInt()
          _tmpNotificationsMuted = _tmp_2 != 0
          val _tmpNotificationsMutedUntil: Long
          _tmpNotificationsMutedUntil = _stmt.getLong(_columnIndexOfNotificationsMutedUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ContactEntity(_tmpId,_tmpName,_tmpIpAddress,_tmpPort,_tmpAvatarPath,_tmpPublicKey,_tmpOnionAddress,_tmpLanHint,_tmpLanNetworkId,_tmpVerified,_tmpAutoDeleteSeconds,_tmpCompressImages,_tmpNotificationsMuted,_tmpNotificationsMutedUntil,_tmpCreatedAt)
        } else {
          // After the row is deleted, the next run emits null, so collectors must handle the
          // contact being absent.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first contact whose ipAddress equals ip, or null. With LIMIT 1 and no ORDER BY,
   * SQLite decides which row is returned when several match.
   */
  public override suspend fun getByIp(ip: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE ipAddress = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ip)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfOnionAddress: Int = getColumnIndexOrThrow(_stmt, "onionAddress")
        val _columnIndexOfLanHint: Int = getColumnIndexOrThrow(_stmt, "lanHint")
        val _columnIndexOfLanNetworkId: Int = getColumnIndexOrThrow(_stmt, "lanNetworkId")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAutoDeleteSeconds: Int = getColumnIndexOrThrow(_stmt, "autoDeleteSeconds")
        val _columnIndexOfCompressImages: Int = getColumnIndexOrThrow(_stmt, "compressImages")
        val _columnIndexOfNotificationsMuted: Int = getColumnIndexOrThrow(_stmt, "notificationsMuted")
        val _columnIndexOfNotificationsMutedUntil: Int = getColumnIndexOrThrow(_stmt,
            "notificationsMutedUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Holds the single matched contact, or null when step finds no row.
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpPublicKey: String?
          if (_stmt.isNull(_columnIndexOfPublicKey)) {
            _tmpPublicKey = null
          } else {
            _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          }
          val _tmpOnionAddress: String?
          if (_stmt.isNull(_columnIndexOfOnionAddress)) {
            _tmpOnionAddress = null
          } else {
            _tmpOnionAddress = _stmt.getText(_columnIndexOfOnionAddress)
          }
          val _tmpLanHint: String?
          if (_stmt.isNull(_columnIndexOfLanHint)) {
            _tmpLanHint = null
          } else {
            _tmpLanHint = _stmt.getText(_columnIndexOfLanHint)
          }
          val _tmpLanNetworkId: String?
          if (_stmt.isNull(_columnIndexOfLanNetworkId)) {
            _tmpLanNetworkId = null
          } else {
            _tmpLanNetworkId = _stmt.getText(_columnIndexOfLanNetworkId)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpAutoDeleteSeconds: Long
          _tmpAutoDeleteSeconds = _stmt.getLong(_columnIndexOfAutoDeleteSeconds)
          val _tmpCompressImages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompressImages).toInt()
          _tmpCompressImages = _tmp_1 != 0
          val _tmpNotificationsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsMuted).toInt()
          _tmpNotificationsMuted = _tmp_2 != 0
          val _tmpNotificationsMutedUntil: Long
          _tmpNotificationsMutedUntil = _stmt.getLong(_columnIndexOfNotificationsMutedUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ContactEntity(_tmpId,_tmpName,_tmpIpAddress,_tmpPort,_tmpAvatarPath,_tmpPublicKey,_tmpOnionAddress,_tmpLanHint,_tmpLanNetworkId,_tmpVerified,_tmpAutoDeleteSeconds,_tmpCompressImages,_tmpNotificationsMuted,_tmpNotificationsMutedUntil,_tmpCreatedAt)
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
   * Works like getByIp but matches on publicKey. A contact whose publicKey is NULL is never
   * returned, because = with NULL is never true in SQL.
   */
  public override suspend fun getByPublicKey(publicKey: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE publicKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bound as text; the key must be given in the same textual form it was stored in for the
        // comparison to match.
        _stmt.bindText(_argIndex, publicKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfOnionAddress: Int = getColumnIndexOrThrow(_stmt, "onionAddress")
        val _columnIndexOfLanHint: Int = getColumnIndexOrThrow(_stmt, "lanHint")
        val _columnIndexOfLanNetworkId: Int = getColumnIndexOrThrow(_stmt, "lanNetworkId")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfAutoDeleteSeconds: Int = getColumnIndexOrThrow(_stmt, "autoDeleteSeconds")
        val _columnIndexOfCompressImages: Int = getColumnIndexOrThrow(_stmt, "compressImages")
        val _columnIndexOfNotificationsMuted: Int = getColumnIndexOrThrow(_stmt, "notificationsMuted")
        val _columnIndexOfNotificationsMutedUntil: Int = getColumnIndexOrThrow(_stmt,
            "notificationsMutedUntil")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpPublicKey: String?
          if (_stmt.isNull(_columnIndexOfPublicKey)) {
            _tmpPublicKey = null
          } else {
            _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          }
          val _tmpOnionAddress: String?
          if (_stmt.isNull(_columnIndexOfOnionAddress)) {
            _tmpOnionAddress = null
          } else {
            _tmpOnionAddress = _stmt.getText(_columnIndexOfOnionAddress)
          }
          val _tmpLanHint: String?
          if (_stmt.isNull(_columnIndexOfLanHint)) {
            _tmpLanHint = null
          } else {
            _tmpLanHint = _stmt.getText(_columnIndexOfLanHint)
          }
          val _tmpLanNetworkId: String?
          if (_stmt.isNull(_columnIndexOfLanNetworkId)) {
            _tmpLanNetworkId = null
          } else {
            _tmpLanNetworkId = _stmt.getText(_columnIndexOfLanNetworkId)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpAutoDeleteSeconds: Long
          _tmpAutoDeleteSeconds = _stmt.getLong(_columnIndexOfAutoDeleteSeconds)
          val _tmpCompressImages: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompressImages).toInt()
          _tmpCompressImages = _tmp_1 != 0
          val _tmpNotificationsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsMuted).toInt()
          _tmpNotificationsMuted = _tmp_2 != 0
          val _tmpNotificationsMutedUntil: Long
          _tmpNotificationsMutedUntil = _stmt.getLong(_columnIndexOfNotificationsMutedUntil)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              ContactEntity(_tmpId,_tmpName,_tmpIpAddress,_tmpPort,_tmpAvatarPath,_tmpPublicKey,_tmpOnionAddress,_tmpLanHint,_tmpLanNetworkId,_tmpVerified,_tmpAutoDeleteSeconds,_tmpCompressImages,_tmpNotificationsMuted,_tmpNotificationsMutedUntil,_tmpCreatedAt)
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
   * Deletes the row with this id inside a writable transaction. Deleting an id that does not exist
   * changes nothing and raises no error.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM contacts WHERE id = ?"
    // false and true: writable connection inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // A DELETE returns no rows, so a single step runs it to completion; its boolean result is
        // ignored.
        _stmt.step()
      } finally {
        // Runs whether or not step throws, so the statement is always closed.
        _stmt.close()
      }
    }
  }

  /**
   * Room reads this companion to learn which type converters the DAO needs.
   */
  public companion object {
    /**
     * Empty because every field maps directly to an integer or text column, so no converter
     * classes are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
