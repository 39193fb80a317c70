package journal

/** The stored journal corruption notice: when corrupt entries were first and last seen, and how many. */
class CorruptionRecord(
    @JvmField val firstRecordedAtMillis: Long,
    @JvmField val lastRecordedAtMillis: Long,
    @JvmField val totalCount: Long,
)
