package app.ai.store

import androidx.room.Dao
import androidx.room.Insert

// Minimal shape written by the SMS issue for IncomingSmsReceiver.scheduleHistoryRefresh; the AI
// issue owns this DAO.
@Dao
interface AiReceivedMessageDao {
    /** The new row's id. */
    @Insert
    suspend fun insert(entity: AiReceivedMessageEntity): Long
}
