package app.ai.store

/** Reads and writes ai_received_messages. */
interface AiReceivedMessageDao {
    /** Runs [sql], whose placeholders take [threadIds] in order, returning threadId, category, latestTimestampMillis. */
    suspend fun getLatestThreadCategories(sql: String, threadIds: List<Long>): List<ThreadCategoryRow>
}

/** The category of a thread's newest classified message. */
data class ThreadCategoryRow(val threadId: Long, val category: String?, val latestTimestampMillis: Long)
