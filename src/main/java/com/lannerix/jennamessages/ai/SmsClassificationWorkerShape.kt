package com.lannerix.jennamessages.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Minimal shape of SmsClassificationWorker (SmsClassificationWorker.kt stays out of the build
// until its Firebase sign-in and classifier compile) so that AiSupport.enqueueClassification, which
// IncomingSmsReceiver calls, compiles. Delete this file when SmsClassificationWorker.kt comes in.
class SmsClassificationWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result = TODO("SmsClassificationWorker.kt is not in the build yet")
}
