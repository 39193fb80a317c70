package app.ai.store

/** The queries over ai_received_messages. */
interface AiReceivedMessageDao {
    /** Returns the new row id, or -1 when no row was inserted. */
    suspend fun insert(entity: AiReceivedMessageEntity): Long

    suspend fun getById(id: Long): AiReceivedMessageEntity?

    /** At most 20 rows of the thread older than [before], newest first. */
    suspend fun getRecentPreceding(threadId: Long, before: Long): List<AiReceivedMessageEntity>

    suspend fun updateClassification(
        id: Long,
        sentToBackendAtMillis: Long,
        category: String?,
        event: String?,
        surface: Boolean,
        title: String?,
        statement: String?,
        importance: Double,
        actionRequired: Boolean,
        entitiesJson: String?,
    )

    /** Rows not yet sent to the classifier, received since [cutoffMillis], oldest first. */
    suspend fun getStaleUnclassified(cutoffMillis: Long): List<AiReceivedMessageEntity>

    /** Rows classified as otp, received since [since], newest first. */
    suspend fun getRecentOtps(since: Long): List<AiReceivedMessageEntity>

    /** [sql] selects threadId, category and the newest time per thread for the bound [threadIds]. */
    suspend fun getLatestThreadCategories(sql: String, threadIds: List<Long>): List<AiCategoryRow>
}
