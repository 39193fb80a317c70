/*
 * Re-queues classification for the messages the DAO returns as stale, using a cutoff one day
 * before the current time. The work is spread across timed batches, and the worker reports success
 * even when nothing is found.
 */
package com.lannerix.jennamessages.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.ai.store.AiSupport

class AiReconciliationWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {

    private companion object {
        val reconciliationWindowMillis: Long = 24L * 60L * 60L * 1000L
    }

    private val appContext: Context = applicationContext
    private val messageDao = AiDatabase.getInstance(appContext).getMessageDao()

    override suspend fun doWork(): Result {
        // For example, at now = 100,000,000 ms the cutoff is 13,600,000 ms.
        val cutoffMillis = System.currentTimeMillis() - reconciliationWindowMillis
        val staleMessages = messageDao.getStaleUnclassified(cutoffMillis)
        // Re-enqueue in batches of three, each batch delayed 4 seconds after the previous one
        staleMessages.chunked(3).forEachIndexed { batchIndex, batch ->
            val delayMillis = batchIndex * 4_000L
            // Seven stale messages give batches of 3, 3 and 1 with delays of 0, 4,000 and 8,000
            // ms. REPLACE is passed here, whereas the backfill passes KEEP.
            batch.forEach { message ->
                AiSupport.enqueueClassification(
                    context = appContext,
                    messageRowId = message.id,
                    existingWorkPolicy = ExistingWorkPolicy.REPLACE,
                    initialDelayMillis = delayMillis,
                )
            }
        }
        return Result.success()
    }
}
