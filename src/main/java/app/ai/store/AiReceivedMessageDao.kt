package app.ai.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** The queries over ai_received_messages; AiReceivedMessageDao_Impl runs them. */
@Dao
interface AiReceivedMessageDao {
    /** Returns the new row id, or -1 when no row was inserted. */
    @Insert
    suspend fun insert(entity: AiReceivedMessageEntity): Long

    @Query("SELECT * FROM ai_received_messages WHERE id = :id")
    suspend fun getById(id: Long): AiReceivedMessageEntity?

    /** At most 20 rows of the thread older than [before], newest first. */
    @Query("SELECT * FROM ai_received_messages WHERE threadId = :threadId AND timestampMillis < :before ORDER BY timestampMillis DESC LIMIT 20")
    suspend fun getRecentPreceding(threadId: Long, before: Long): List<AiReceivedMessageEntity>

    @Query("UPDATE ai_received_messages SET sentToBackendAtMillis = :sentToBackendAtMillis, category = :category, event = :event, surface = :surface, title = :title, statement = :statement, importance = :importance, actionRequired = :actionRequired, entitiesJson = :entitiesJson WHERE id = :id")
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
    @Query("SELECT * FROM ai_received_messages WHERE sentToBackendAtMillis IS NULL AND timestampMillis >= :cutoffMillis ORDER BY timestampMillis ASC")
    suspend fun getStaleUnclassified(cutoffMillis: Long): List<AiReceivedMessageEntity>

    /** Rows classified as otp, received since [since], newest first. */
    @Query("SELECT * FROM ai_received_messages WHERE category = 'otp' AND timestampMillis >= :since ORDER BY timestampMillis DESC")
    suspend fun getRecentOtps(since: Long): List<AiReceivedMessageEntity>

    /**
     * [sql] selects threadId, category and the newest time per thread (in that column order) with
     * one placeholder per id of [threadIds].
     */
    suspend fun getLatestThreadCategories(sql: String, threadIds: List<Long>): List<AiCategoryRow>
}
