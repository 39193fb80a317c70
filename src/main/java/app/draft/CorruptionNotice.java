/*
 * Immutable record of corruption bookkeeping: the first and last recording times in milliseconds
 * plus a total count. Equality and hash cover all three longs.
 */
package app.draft;

public final class CorruptionNotice {

    public final long firstRecordedAtMillis;
    public final long lastRecordedAtMillis;
    public final long totalCount;

    public CorruptionNotice(long firstRecordedAtMillis, long lastRecordedAtMillis, long totalCount) {
        this.firstRecordedAtMillis = firstRecordedAtMillis;
        this.lastRecordedAtMillis = lastRecordedAtMillis;
        this.totalCount = totalCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CorruptionNotice)) {
            return false;
        }
        CorruptionNotice other = (CorruptionNotice) o;
        // The fields are compared in declaration order, and the first mismatch returns false.
        if (firstRecordedAtMillis != other.firstRecordedAtMillis) {
            return false;
        }
        if (lastRecordedAtMillis != other.lastRecordedAtMillis) {
            return false;
        }
        return totalCount == other.totalCount;
    }

    @Override
    public final int hashCode() {
        // The running value is multiplied by 31 before each next field is added. For first 1, last
        // 2 and total 3 this gives (1*31+2)*31+3 = 1026.
        int result = Long.hashCode(firstRecordedAtMillis) * 31;
        result = (result + Long.hashCode(lastRecordedAtMillis)) * 31;
        return Long.hashCode(totalCount) + result;
    }

    @Override
    public final String toString() {
        // The printed label is OutgoingMmsDeliveryIssueCorruptionNotice, not the class name, so
        // any search through printed output has to use that text.
        return "OutgoingMmsDeliveryIssueCorruptionNotice(firstRecordedAtMillis=" + firstRecordedAtMillis
                + ", lastRecordedAtMillis=" + lastRecordedAtMillis + ", totalCount=" + totalCount + ")";
    }
}
