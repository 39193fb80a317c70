/*
 * IdentityReason recording the measured size of a content location against a limit of 4096 bytes.
 * Only actualBytes varies, so equality compares that field alone.
 */
package app.mms;

public final class ContentLocationTooLarge implements IdentityReason {
    public final int actualBytes;

    public ContentLocationTooLarge(int actualBytes) {
        this.actualBytes = actualBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ContentLocationTooLarge) {
            if (actualBytes == ((ContentLocationTooLarge) o).actualBytes) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int i = Integer.hashCode(actualBytes) * 31;
        // The fixed limit still feeds the hash: 31 * actualBytes + 4096, so 5000 bytes hashes to
        // 159096.
        return Integer.hashCode(4096) + i;
    }

    @Override
    public final String toString() {
        return new StringBuilder("ContentLocationTooLarge(actualBytes=").append(actualBytes).append(", maximumBytes=4096)").toString();
    }
}
