/*
 * Delivers an operation's retrieval through the processor's callback resolver and turns the
 * callback into the next journal step. An AccessNotReady callback asks the store to release the
 * unsubmitted dispatch. A transport success applies ConfirmSubmitSuccess. A transport failure is
 * settled with TRANSPORT_PREFLIGHT.
 */
package app.draft

import mms.staging.MmsOutgoingCallbackCorrelation
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.PermanentSubmitFailure
import mms.staging.SubmitResponse
import mms.staging.TemporarySubmitFailure
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun submitRecordContinuation(
    processor: OutgoingMmsProcessor,
    identity: MmsTransportCallbackIdentity,
    operation: Operation,
    correlation: MmsOutgoingCallbackCorrelation,
): Any {
    val record = operation.record
    // Any exception from delivery other than cancellation is settled as DISPATCH_COMMIT_AMBIGUOUS instead of propagating.
    val callback = try {
        processor.callbackResolver.deliverRetrieval(
            identity = identity,
            descriptor = operation.descriptor,
            content = operation.content,
            correlation = correlation,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return processor.recordSettlement(
            operation = operation,
            failureCode = FailureCode.DISPATCH_COMMIT_AMBIGUOUS,
        )
    }
    return when (callback) {
        is AccessNotReady -> {
            // The release is requested under the operation's step id for the same record.
            val released = processor.store.requestToken(
                stepId = operation.step,
                request = ReleaseUnsubmittedDispatch(record),
            )
            // Both Updated and AlreadyApplied count as released and yield a ParsedRecord holding
            // the callback's access state. Any other result goes to settleWithoutFailure.
            return when (released) {
                is UpdatedResult -> ParsedRecord(released.operation, callback.state)
                is AlreadyAppliedResult -> ParsedRecord(released.operation, callback.state)
                else -> processor.settleWithoutFailure(operation, released)
            }
        }

        is TransportResult -> when (val outcome = callback.result) {
            is SubmitResponse -> {
                return processor.applyJournalMutation(operation, ConfirmSubmitSuccess(record))
            }

            is TemporarySubmitFailure, is PermanentSubmitFailure -> {
                // Temporary and permanent failures are settled alike, with no retry decided here.
                return processor.recordSettlement(
                    operation = operation,
                    failureCode = FailureCode.TRANSPORT_PREFLIGHT,
                )
            }
        }
    }
}
