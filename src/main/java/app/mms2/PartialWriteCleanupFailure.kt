package app.mms2

/** Cleanup of a partially written staged message could not be proven. */
data class PartialWriteCleanupFailure(
    val messageId: Long,
    val originalFailure: DraftError,
    val cleanupDetail: String,
) : DraftError {
    // The fixed operation name takes part in the hash between messageId and originalFailure.
    override fun hashCode(): Int =
        ((messageId.hashCode() * 31 + "stage MMS text draft".hashCode()) * 31 + originalFailure.hashCode()) * 31 +
            cleanupDetail.hashCode()

    /**
     * The operation is fixed text, so it appears in the string without being a constructor
     * property.
     */
    override fun toString(): String =
        "PartialWriteCleanupFailed(messageId=$messageId, operation=stage MMS text draft, originalFailure=$originalFailure, cleanupDetail=$cleanupDetail)"
}
