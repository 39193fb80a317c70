/*
 * Copies recent inbox SMS into the local AI message table and queues each stored row for
 * classification, until one full pass has finished. doWork checks a completion flag and the
 * READ_SMS permission, picks a lower date bound, then reads the inbox through querySmsInboxSince
 * in ascending date order. After each insert and enqueue it saves that message's date as a resume
 * point in the same preferences. A run that stops midway therefore continues after the last
 * processed message, and the completed flag is set only when the loop ends.
 */
package com.lannerix.jennamessages.ai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.ai.store.AiReceivedMessageEntity
import app.ai.store.AiSupport
import app.ai.store.BackfillSmsRecord

class AiBackfillWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {

    private companion object {
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        val backfillWindowMillis: Long = 24L * 60L * 60L * 1000L
    }

    private val appContext: Context = applicationContext
    private val messageDao = AiDatabase.getInstance(appContext).getMessageDao()

    override suspend fun doWork(): Result {
        val preferences = appContext.applicationContext.getSharedPreferences(
            "ai_backfill",
            0
        )
        // Once a full pass has finished, later runs do nothing.
        if (preferences.getBoolean("completed", false)) {
            return Result.success()
        }

        if (
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission the inbox can't be read, so the work is retried later rather
            // than marked done.
            return Result.retry()
        }

        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val firstInstallTimestamp = packageInfo.firstInstallTime
        // Long.MIN_VALUE marks that no resume point is stored, and takeUnless turns it into null
        // so the install-based bound is used instead.
        val resumeTimestamp = preferences.getLong(
            "resume_after_timestamp_millis",
            Long.MIN_VALUE
        ).takeUnless { it == Long.MIN_VALUE }
        // On the first run, start just over a day before the app was installed
        val lowerBoundTimestamp = resumeTimestamp ?: (firstInstallTimestamp - backfillWindowMillis - 1L)

        return try {
            // The query keeps only dates strictly greater than the bound, which is why the
            // first-run bound subtracts an extra 1 ms: with install at T, a message dated exactly
            // T − 86,400,000 is still read. On resume, the message whose date was saved is not
            // read again.
            val messages = querySmsInboxSince(lowerBoundTimestamp)
            for (message in messages) {
                // The value insert returns is used as the row id handed to classification.
                val inserted = messageDao.insert(
                    AiReceivedMessageEntity(
                        threadId = message.threadId,
                        timestampMillis = message.timestampMillis,
                        address = message.address,
                        body = message.body,
                    )
                )
                AiSupport.enqueueClassification(
                    context = appContext,
                    messageRowId = inserted,
                    existingWorkPolicy = ExistingWorkPolicy.KEEP,
                    initialDelayMillis = 0L,
                )
                // The resume point is saved after every message, and because rows arrive oldest
                // first the stored value never decreases; apply writes it asynchronously.
                preferences.edit()
                    .putLong(
                        "resume_after_timestamp_millis",
                        message.timestampMillis
                    )
                    .apply()
            }
            // This is reached only after every returned message was inserted and enqueued, so an
            // exception out of the loop leaves the flag unset.
            preferences.edit()
                .putBoolean("completed", true)
                .apply()
            Result.success()
        } catch (_: SecurityException) {
            Result.retry()
        }
    }

    private fun querySmsInboxSince(lowerBoundTimestamp: Long): List<BackfillSmsRecord> {
        val records = mutableListOf<BackfillSmsRecord>()
        val cursor = appContext.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(
                Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
            ),
            "${Telephony.Sms.DATE} > ?",
            arrayOf(lowerBoundTimestamp.toString()),
            "${Telephony.Sms.DATE} ASC",
        ) ?: return records

        cursor.use {
            val threadIdIndex = it.getColumnIndex(Telephony.Sms.THREAD_ID)
            val addressIndex = it.getColumnIndex(Telephony.Sms.ADDRESS)
            val bodyIndex = it.getColumnIndex(Telephony.Sms.BODY)
            val dateIndex = it.getColumnIndex(Telephony.Sms.DATE)
            // If the provider lacks any requested column, no records are returned.
            if (
                threadIdIndex < 0 ||
                addressIndex < 0 ||
                bodyIndex < 0 ||
                dateIndex < 0
            ) {
                return records
            }
            while (it.moveToNext()) {
                // Rows with no address or body are skipped rather than stored with nulls.
                val address = it.getString(addressIndex) ?: continue
                val body = it.getString(bodyIndex) ?: continue
                records += BackfillSmsRecord(
                    threadId = it.getLong(threadIdIndex),
                    timestampMillis = it.getLong(dateIndex),
                    address = address,
                    body = body,
                )
            }
        }
        return records
    }
}
