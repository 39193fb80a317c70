/*
 * Stateless FailureReason for a thread ID that is not positive: all instances are equal, hashCode
 * returns a fixed constant, and toString gives a fixed field-and-rule description.
 */
package app.mms.receipts;

public final class InvalidThreadIdInput implements FailureReason {
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InvalidThreadIdInput)) {
            return false;
        }
        ((InvalidThreadIdInput) other).getClass();
        return true;
    }

    @Override
    public final int hashCode() {
        return -326477079;
    }

    @Override
    public final String toString() {
        return "InvalidInput(field=threadId, detail=Thread ID must be positive)";
    }
}
