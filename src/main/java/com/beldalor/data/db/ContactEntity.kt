/*
 * Room row for a contact. It holds a LAN address and port, an optional public key, onion address
 * and LAN hints, and per-contact auto-delete, image-compression and mute settings. The unique
 * index on (ip_address, port) allows one contact per endpoint; public_key is indexed for lookups
 * only.
 */
package com.beldalor.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "contacts",
    indices = [
        Index(value = ["ip_address", "port"], unique = true),
        Index(value = ["public_key"])
    ]
)
/**
 * id 0 lets Room assign the key on insert. createdAt is taken when the object is constructed, not
 * when it is stored.
 */
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "ip_address") val ipAddress: String,
    val port: Int = 9090,
    @ColumnInfo(name = "avatar_path") val avatarPath: String? = null,
    @ColumnInfo(name = "public_key") val publicKey: String? = null,
    @ColumnInfo(name = "onion_address") val onionAddress: String? = null,
    @ColumnInfo(name = "lan_hint") val lanHint: String? = null,
    @ColumnInfo(name = "lan_network_id") val lanNetworkId: String? = null,
    val verified: Boolean = false,
    /** Автоудаление, в секундах. */
    @ColumnInfo(name = "auto_delete_seconds") val autoDeleteSeconds: Long = 0,
    /** Сжимать изображения перед отправкой. */
    @ColumnInfo(name = "compress_images") val compressImages: Boolean = true,
    @ColumnInfo(name = "notifications_muted") val notificationsMuted: Boolean = false,
    @ColumnInfo(name = "notifications_muted_until") val notificationsMutedUntil: Long = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis()
) {
    fun lanEndpoint(): String = "$ipAddress:$port"
}
