package com.lannerix.jennamessages.mms.incoming

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.mms.DispositionState
import app.mms.IncomingMmsScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the incoming MMS engine. With a stable_operation_token it runs that operation's next step
 * (IncomingMmsScheduler.enqueueStep / enqueueWait); without one it is the recovery sweep, which
 * queues a step for every operation that can move on by itself.
 */
class IncomingMmsRecoveryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val token = inputData.getString("stable_operation_token")
        if (token != null) recoverMessage(token) else runRecovery()
    }

    suspend fun recoverMessage(token: String): Result =
        try {
            DispositionState.process(applicationContext, token)
            Result.success()
        } catch (e: IllegalStateException) {
            // A record changed under this step or a write failed: the step runs again.
            Log.w("IncomingMmsRecovery", "Incoming MMS step failed", e)
            Result.retry()
        }

    suspend fun runRecovery(): Result {
        IncomingMmsScheduler.runRecoverySweep(applicationContext)
        return Result.success()
    }
}
