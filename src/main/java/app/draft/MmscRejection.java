/*
 * Sync marker carrying one int responseStatus, which alone decides equality, hash and printed
 * text.
 */
package app.draft;

public final class MmscRejection implements SyncMarker {

    public final int responseStatus;

    public MmscRejection(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MmscRejection)) {
            return false;
        }
        MmscRejection other = (MmscRejection) o;
        return responseStatus == other.responseStatus;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the status itself, so equal statuses always share a hash.
        return Integer.hashCode(responseStatus);
    }

    @Override
    public final String toString() {
        return "MmscRejection(responseStatus=" + responseStatus + ")";
    }
}
