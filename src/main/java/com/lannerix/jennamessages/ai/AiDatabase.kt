package com.lannerix.jennamessages.ai

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.ai.store.AiReceivedMessageDao

/** The app's AI database: the received messages with their classification (ai_received_messages). */
abstract class AiDatabase : RoomDatabase() {
    abstract fun getMessageDao(): AiReceivedMessageDao

    override fun clearAllTables() = performClear(false, "ai_received_messages")

    companion object {
        @Volatile
        private var instance: AiDatabase? = null

        fun getInstance(context: Context): AiDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AiDatabase::class.java, "ai_database")
                    .build().also { instance = it }
            }
    }
}
