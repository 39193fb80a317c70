package app.mms.receipts

/** The result of reading a thread's MMS reports: Success with the snapshot, or Failure with why. */
internal sealed interface ReceiptResult

internal data class Success(val value: MessageSnapshot) : ReceiptResult

/** QueryMmsReportsContinuation names the failed result so. */
internal typealias FailureResult = Failure

/** Why the reports could not be read. */
interface FailureReason

/** The provider refused the read (no permission). */
object Cancelled : FailureReason

/** The MMS store cannot be read now (the user is locked). */
object PlatformUnavailable : FailureReason

/** The provider gave no cursor. */
object NullCursor : FailureReason
