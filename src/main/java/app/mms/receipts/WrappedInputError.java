/*
 * Unchecked exception, with no message, that carries a FailureReason for callers to inspect.
 */
package app.mms.receipts;

public final class WrappedInputError extends RuntimeException {
    public final FailureReason failure;

    public WrappedInputError(FailureReason failureReason) {
        this.failure = failureReason;
    }
}
