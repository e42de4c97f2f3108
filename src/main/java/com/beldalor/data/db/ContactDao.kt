/*
 * Room access to the contacts table. The observe methods return Flows that emit again when the
 * table changes, and the suspend methods read or write once. Lists are sorted by name. Inserts
 * replace a row that conflicts on a unique key.
 */
package com.beldalor.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY name ASC")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY name ASC")
    suspend fun listAll(): List<ContactEntity>

    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun getById(id: Long): ContactEntity?

    @Query("SELECT * FROM contacts WHERE ip_address = :ip LIMIT 1")
    suspend fun getByIp(ip: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE public_key = :publicKey LIMIT 1")
    suspend fun getByPublicKey(publicKey: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE id = :id")
    fun observeById(id: Long): Flow<ContactEntity?>

    /**
     * REPLACE deletes a row that clashes on the primary key or on the unique (ip_address, port)
     * index, then inserts this one. The returned value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: ContactEntity): Long

    @Update
    suspend fun update(contact: ContactEntity)

    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun deleteById(id: Long)
}
