/*
 * Opens the message database once per process and schedules per-message classification work.
 * getDatabase keeps the built database in a volatile companion field, so every AiSupport object
 * shares it, while enqueueClassification hands a row id to a delayed one-time worker through its
 * input data.
 */
package app.ai.store

import android.content.Context
import androidx.room.Room
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lannerix.jennamessages.ai.AiDatabase
import com.lannerix.jennamessages.ai.SmsClassificationWorker
import java.util.concurrent.TimeUnit

class AiSupport {
    fun getDatabase(context: Context): AiDatabase {
        val existing = instance
        if (existing != null) return existing

        return synchronized(Companion) {
            // The second check inside the lock stops two threads that both missed the fast path
            // from building two databases.
            val again = instance
            if (again != null) return again

            val created = Room.databaseBuilder(
                context.applicationContext,
                AiDatabase::class.java,
                "ai_received_messages.db"
            )
                .fallbackToDestructiveMigration(true)
                .build()

            instance = created
            created
        }
    }

    companion object {
        // Shared database instance, created once on first access
        @Volatile
        private var instance: AiDatabase? = null

        fun enqueueClassification(
            context: Context,
            messageRowId: Long,
            existingWorkPolicy: ExistingWorkPolicy,
            initialDelayMillis: Long
        ) {
            val request = OneTimeWorkRequestBuilder<SmsClassificationWorker>()
                .setInputData(
                    workDataOf(
                        "message_row_id" to messageRowId
                    )
                )
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .build()

            // The work name is unique per row id, so `existingWorkPolicy` decides whether a second
            // request for the same row is kept, replaced or appended.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork("ai-classify-$messageRowId", existingWorkPolicy, request)
        }
    }
}
