package com.lannerix.jennamessages.mms.incoming

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.mms.DispositionState
import app.mms.IncomingMmsScheduler
import app.mms.IncomingMmsState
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

    fun runRecovery(): Result {
        DispositionState.loadAll(applicationContext)
            .filter { it.state in SWEPT_STATES }
            .forEach { IncomingMmsScheduler.enqueueStep(applicationContext, it.token) }
        return Result.success()
    }

    private companion object {
        /** States a step moves on without waiting for the platform or the user. */
        val SWEPT_STATES = setOf(
            IncomingMmsState.PREPARED,
            IncomingMmsState.RETRIEVE_PROCESSING,
            IncomingMmsState.PROTOCOL_RESPONSE_PENDING,
            IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE,
            IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE,
        )
    }
}
