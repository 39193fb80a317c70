/*
 * Room drives this delegate: on a new file it calls createAllTables, on every open onOpen ties the
 * connection to the database's invalidation tracker, and around a migration it drops FTS sync
 * triggers first and checks the outcome with onValidateSchema. The CREATE TABLE text and the
 * column list in onValidateSchema describe the same fourteen columns, so changing one without the
 * other makes validation fail.
 */
package app.ai.store

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.lannerix.jennamessages.ai.AiDatabase

/** Creates, checks and opens schema version 1 of AiDatabase: the one table ai_received_messages. */
class AiDatabaseOpenHelper(private val database: AiDatabase) :
    RoomOpenDelegate(1, "3f0a5b733153f162e238efe24bdfab93", "3f0a5b733153f162e238efe24bdfab93") {

    override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types and NOT NULL flags here must match the column calls in
        // onValidateSchema one for one; id is AUTOINCREMENT, so SQLite picks it when the insert
        // gives NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_received_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `threadId` INTEGER NOT NULL, `address` TEXT NOT NULL, `body` TEXT NOT NULL, `timestampMillis` INTEGER NOT NULL, `sentToBackendAtMillis` INTEGER, `category` TEXT, `event` TEXT, `surface` INTEGER NOT NULL, `title` TEXT, `statement` TEXT, `importance` REAL NOT NULL, `actionRequired` INTEGER NOT NULL, `entitiesJson` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash passed to the constructor in the master table, so a later open
        // can compare the file's hash with the one this code expects.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$identityHash')")
    }

    override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `ai_received_messages`")
    }

    override fun onCreate(connection: SQLiteConnection) {
    }

    override fun onOpen(connection: SQLiteConnection) {
        // Registering the connection lets the database's invalidation tracker learn of writes made
        // through it.
        database.initInvalidationTracker(connection)
    }

    override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
    }

    override fun onPostMigrate(connection: SQLiteConnection) {
    }

    override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val columns = linkedMapOf<String, TableInfo.Column>()
        // primaryKeyPosition 0 marks a column outside the key; only id is given 1, as in the
        // CREATE TABLE.
        fun column(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int = 0) {
            columns[name] = TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)
        }
        column("id", "INTEGER", true, 1)
        column("threadId", "INTEGER", true)
        column("address", "TEXT", true)
        column("body", "TEXT", true)
        column("timestampMillis", "INTEGER", true)
        column("sentToBackendAtMillis", "INTEGER", false)
        column("category", "TEXT", false)
        column("event", "TEXT", false)
        column("surface", "INTEGER", true)
        column("title", "TEXT", false)
        column("statement", "TEXT", false)
        column("importance", "REAL", true)
        column("actionRequired", "INTEGER", true)
        column("entitiesJson", "TEXT", false)
        // The expected table has no foreign keys and no indices, so an index or key added to the
        // live table also makes the two differ.
        val expected = TableInfo("ai_received_messages", columns, mutableSetOf(), mutableSetOf())
        val existing = TableInfo.read(connection, "ai_received_messages")
        // For example, entitiesJson found as NOT NULL, or importance as INTEGER, gives a failed
        // result whose message prints both descriptions.
        if (expected != existing) {
            return ValidationResult(false, "ai_received_messages(app.ai.store.AiReceivedMessageEntity).\n Expected:\n$expected\n Found:\n$existing")
        }
        return ValidationResult(true, null)
    }
}
