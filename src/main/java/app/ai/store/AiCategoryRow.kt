package app.ai.store

/** One thread's newest AI row: its thread, that row's time and category. */
data class AiCategoryRow(
    val threadId: Long,
    val latestTimestampMillis: Long,
    val category: String?,
)
