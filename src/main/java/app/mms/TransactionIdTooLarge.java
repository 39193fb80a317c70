/*
 * IdentityReason recording the measured size of a transaction id against a limit of 256 bytes.
 * Only actualBytes varies, so equality compares that field alone.
 */
package app.mms;

public final class TransactionIdTooLarge implements IdentityReason {
    public final int actualBytes;

    public TransactionIdTooLarge(int actualBytes) {
        this.actualBytes = actualBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TransactionIdTooLarge) {
            if (actualBytes == ((TransactionIdTooLarge) o).actualBytes) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int i = Integer.hashCode(actualBytes) * 31;
        // The fixed limit still feeds the hash: 31 * actualBytes + 256, so 300 bytes hashes to
        // 9556.
        return Integer.hashCode(256) + i;
    }

    @Override
    public final String toString() {
        return new StringBuilder("TransactionIdTooLarge(actualBytes=").append(actualBytes).append(", maximumBytes=256)").toString();
    }
}
