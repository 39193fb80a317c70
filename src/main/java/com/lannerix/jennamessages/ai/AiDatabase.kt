package com.lannerix.jennamessages.ai

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import app.ai.store.AiReceivedMessageDao
import app.ai.store.AiReceivedMessageEntity
import app.ai.store.AiSupport

/**
 * The local store of received messages and their classification (table ai_received_messages).
 * Room builds AiDatabase_Impl; every DAO accessor returns the one AiReceivedMessageDao.
 */
@Database(entities = [AiReceivedMessageEntity::class], version = 1, exportSchema = false)
abstract class AiDatabase : RoomDatabase() {
    abstract fun getMessageDao(): AiReceivedMessageDao

    fun receivedMessageDao(): AiReceivedMessageDao = getMessageDao()

    fun aiReceivedMessageDao(): AiReceivedMessageDao = getMessageDao()

    override fun clearAllTables() {
        performClear(false, "ai_received_messages")
    }

    /** Lets the open delegate start the invalidation tracker on a newly opened connection. */
    internal fun initInvalidationTracker(connection: SQLiteConnection) =
        internalInitInvalidationTracker(connection)

    companion object {
        fun getInstance(context: Context): AiDatabase = AiSupport().getDatabase(context)
    }
}
