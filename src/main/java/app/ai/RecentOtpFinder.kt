package app.ai

import android.content.Context
import app.ai.store.AiReceivedMessageDao
import app.ai.store.AiReceivedMessageEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/** A one-time code and the text of the message that carried it. */
data class RecentOtp(val code: String, val messagePreview: String)

/** Finds the newest one-time code that classification found in the last 24 hours. */
class RecentOtpFinder(
    val context: Context,
    private val messageDao: AiReceivedMessageDao,
    val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun getRecentOtp(): RecentOtp? {
        val since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        return messageDao.getRecentOtps(since).firstNotNullOfOrNull { row ->
            codeOf(row)?.let { RecentOtp(it, row.body) }
        }
    }

    companion object {
        /** The code the classifier put in the row's entities, or null when it gave none. */
        fun codeOf(row: AiReceivedMessageEntity): String? =
            row.entitiesJson
                ?.let { runCatching { JSONObject(it).optString("code") }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
    }
}
