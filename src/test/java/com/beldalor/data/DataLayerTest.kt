/*
 * Base class for the data-layer tests. Before each test it builds the app's Room database under
 * its real name with the migration chain, then creates the four repositories over its DAOs; it
 * closes the database after each test. GroupRepository gets a lookup from a member fingerprint to
 * a local contact id through ContactRepository, so a contact added in a test can be matched as a
 * group member by fingerprint. The helpers build keys and contacts from small integer seeds.
 */
package com.beldalor.data

import android.content.Context
import android.util.Base64
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.beldalor.crypto.PublicKeyCodec
import com.beldalor.data.db.BeldaLorDatabase
import com.beldalor.data.db.BeldaLorDatabase.Companion as Db
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The database and repositories wired as BeldaLorApp.onCreate wires them.
 */
// A plain Application, so that each test gets a fresh database without the whole app and its network.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
abstract class DataLayerTest {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected lateinit var db: BeldaLorDatabase
    protected lateinit var contacts: ContactRepository
    protected lateinit var messages: MessageRepository
    protected lateinit var groups: GroupRepository
    protected lateinit var groupMessages: GroupMessageRepository

    @Before
    fun openDatabase() {
        db = Room.databaseBuilder(context, BeldaLorDatabase::class.java, "beldalor.db")
            .addMigrations(
                Db.MIGRATION_1_2, Db.MIGRATION_2_3, Db.MIGRATION_3_4, Db.MIGRATION_4_5, Db.MIGRATION_5_6,
                Db.MIGRATION_6_7, Db.MIGRATION_7_8, Db.MIGRATION_8_9, Db.MIGRATION_9_10, Db.MIGRATION_10_11,
                Db.MIGRATION_11_12, Db.MIGRATION_12_13, Db.MIGRATION_13_14, Db.MIGRATION_14_15,
                Db.MIGRATION_15_16, Db.MIGRATION_16_17, Db.MIGRATION_17_18,
            )
            .build()
        contacts = ContactRepository(db.contactDao(), AvatarStorage(context))
        messages = MessageRepository(context, db.messageDao(), db.messageAttachmentDao())
        // Resolves a fingerprint to a contact id, or to null when no contact has that key.
        groups = GroupRepository(db.groupDao()) { fp -> contacts.findByFingerprint(fp)?.id }
        groupMessages = GroupMessageRepository(db.groupMessageDao(), db.groupMessageRecipientDao(), db.groupRelayCacheDao())
    }

    @After
    fun closeDatabase() = db.close()

    /** A 32-byte public key in Base64 and its fingerprint. */
    protected fun key(seed: Int): Pair<String, String> {
        // Byte i is seed * 31 + i, wrapping past 127: seed 1 starts at 31 and seed 2 at 62, so
        // each seed gives its own key.
        val key = Base64.encodeToString(ByteArray(32) { (seed * 31 + it).toByte() }, Base64.NO_WRAP)
        // The !! makes any seed whose key yields no fingerprint fail here.
        return key to PublicKeyCodec.fingerprint(key)!!
    }

    /**
     * Without a seed the contact has neither key nor fingerprint; the port is fixed at 9090, so
     * contacts in one test need different IPs.
     */
    protected suspend fun contact(name: String, ip: String, seed: Int? = null): Long =
        contacts.addManual(name, ip, 9090, seed?.let { key(it).first }, seed?.let { key(it).second }).getOrThrow()
}
