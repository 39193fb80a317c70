/*
 * Classifies one stored message by sending it to classifier.classifyMessage, along with nearby
 * thread context and the sender's contact name, then writes the returned JSON fields back to the
 * row. doWork reads the row id from input data, loads the row, and stops if sentToBackendAtMillis
 * is already set. The final update sets that field, so later runs for the same row after a success
 * do nothing. A signed-in Firebase user and an ID token are required, and missing either one, or
 * any exception from classification or the update, makes the work retry.
 */
package com.lannerix.jennamessages.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import app.contacts.cache.ContactsReader
import kotlinx.coroutines.tasks.await
import app.mms4.MmsUtils
import org.json.JSONObject
import app.ai.store.AiReceivedMessageEntity

class SmsClassificationWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {

    private val messageDao = AiDatabase.getInstance(context).getMessageDao()
    private val classifier = MmsUtils(7)
    private val entityExtractor = ContactsReader(context)

    override suspend fun doWork(): Result {
        val messageRowId = inputData.getLong("message_row_id", -1L)
        // The default of -1 means no id was supplied, and retrying can't help, so the work fails.
        if (messageRowId < 0L) {
            return Result.failure()
        }

        // A row that no longer exists is treated as done.
        val message = messageDao.getById(messageRowId) ?: return Result.success()
        if (message.sentToBackendAtMillis != null) {
            return Result.success()
        }

        val currentUser = FirebaseAuth.getInstance().currentUser ?: return Result.retry()
        // getIdToken(false) reuses the cached token unless it has expired, and await suspends
        // until the task completes.
        val firebaseToken = currentUser.getIdToken(false).await()
            .token
            ?: return Result.retry()

        val priorMessagesNewestFirst = messageDao.getRecentPreceding(
            threadId = message.threadId,
            before = message.timestampMillis,
        )
        // Keep earlier messages while each is less than 30 minutes older than the next newer one
        val recentMessages = mutableListOf<AiReceivedMessageEntity>()
        var newerTimestamp = message.timestampMillis
        // Example: for a message at 10:00 with earlier messages at 9:45, 9:20 and 8:40, the 9:45
        // message is kept (15 min gap) and the 9:20 message is kept (25 min after 9:45). The 8:40
        // message is 40 minutes before 9:20, so the loop stops there.
        for (candidate in priorMessagesNewestFirst) {
            if (newerTimestamp - candidate.timestampMillis >= 1_800_000L) {
                break
            }
            recentMessages.add(candidate)
            newerTimestamp = candidate.timestampMillis
        }
        // asReversed restores oldest-first order, giving [9:20, 9:45] in the example above.
        val recentBodies = recentMessages.asReversed().map { it.body }
        // This is null when no contact matches or when the lookup throws.
        val entityValue = getEntityName(message.address)

        return try {
            val classificationResult = classifier.classifyMessage(
                authToken = firebaseToken,
                newBody = message.body,
                recentMessages = recentBodies,
                entityValue = entityValue,
            )
            // Blank or missing string fields are stored as null, missing surface and
            // action_required default to false, and a missing importance defaults to 0.0.
            messageDao.updateClassification(
                id = message.id,
                sentToBackendAtMillis = System.currentTimeMillis(),
                category = classificationResult.optNonBlankString("category"),
                event = classificationResult.optNonBlankString("event"),
                surface = classificationResult.optBoolean("surface", false),
                title = classificationResult.optNonBlankString("title"),
                statement = classificationResult.optNonBlankString("statement"),
                importance = classificationResult.optDouble("importance", 0.0),
                actionRequired = classificationResult.optBoolean("action_required", false),
                entitiesJson = classificationResult.optJSONObject("entities")?.toString(),
            )
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    private suspend fun getEntityName(address: String): String? {
        // runCatching turns any lookup exception into a null name instead of failing the
        // classification.
        val lookupResult = runCatching { entityExtractor.lookupByNumbers(setOf<String>(address)) }
        val identity = lookupResult
            .let { it.getOrNull()?.get(address) }
        return identity?.displayName
    }

    /**
     * Returns null when the key is absent or its string value is blank.
     */
    private fun JSONObject.optNonBlankString(key: String): String? =
        if (has(key)) optString(key).takeIf { it.isNotBlank() } else null
}
