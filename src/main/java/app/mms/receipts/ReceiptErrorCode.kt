package app.mms.receipts

/** Why a report row was left out of the receipt state. */
enum class ReceiptErrorCode {
    MALFORMED_REPORT_ROW,
    REPORT_ADDRESSES_INVALID,
    REPORT_PARTY_UNRESOLVED,
    ORIGINAL_MATCH_UNAVAILABLE,
    REPORT_PARTY_NOT_IN_ORIGINAL,
    REPORT_HISTORY_TRUNCATED,
}

/** The bucket a party's last delivery report falls in. */
internal enum class SubscriptionsError {
    DELIVERED,
    PENDING,
    FAILED,
}

internal object ReceiptOrdering {
    /** Oldest first; reports of the same second in the provider's row order. */
    val timeline: Comparator<MmsReceiptEvent> =
        compareBy<MmsReceiptEvent> { it.dateEpochSeconds }.thenBy { it.reportMessageId }
}
