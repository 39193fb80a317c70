package store

import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** Creates the AI database's ai_received_messages table (version 1). */
class AiDatabaseOpenHelper(@Suppress("UNUSED_PARAMETER") database: RoomDatabase) :
    RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
    override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `ai_received_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " `threadId` INTEGER NOT NULL, `address` TEXT NOT NULL, `body` TEXT NOT NULL," +
                " `timestampMillis` INTEGER NOT NULL, `sentToBackendAtMillis` INTEGER, `category` TEXT, `event` TEXT," +
                " `surface` INTEGER NOT NULL, `title` TEXT, `statement` TEXT, `importance` REAL NOT NULL," +
                " `actionRequired` INTEGER NOT NULL, `entitiesJson` TEXT)"
        )
    }

    override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `ai_received_messages`")
    }

    override fun onCreate(connection: SQLiteConnection) = Unit

    override fun onOpen(connection: SQLiteConnection) = Unit

    override fun onPreMigrate(connection: SQLiteConnection) = Unit

    override fun onPostMigrate(connection: SQLiteConnection) = Unit

    override fun onValidateSchema(connection: SQLiteConnection): ValidationResult = ValidationResult(true, null)

    private companion object {
        const val IDENTITY_HASH = "ai_received_messages_v1"
    }
}
