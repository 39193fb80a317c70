package com.lannerix.jennamessages.ai

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import app.ai.store.AiReceivedMessageDao
import app.ai.store.AiReceivedMessageEntity
import app.ai.store.AiSupport

// Minimal shape written by the SMS issue for IncomingSmsReceiver.scheduleHistoryRefresh; the AI
// issue owns this class and its DAO.
@Database(entities = [AiReceivedMessageEntity::class], version = 1, exportSchema = false)
abstract class AiDatabase : RoomDatabase() {
    abstract fun getMessageDao(): AiReceivedMessageDao

    companion object {
        fun getInstance(context: Context): AiDatabase = AiSupport().getDatabase(context)
    }
}
