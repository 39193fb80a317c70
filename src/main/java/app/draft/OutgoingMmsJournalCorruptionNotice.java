/*
 * Immutable value describing recorded journal corruption: the times of the first and last records
 * and how many there were.
 */
package app.draft;

public final class OutgoingMmsJournalCorruptionNotice {
    /**
     * Both times are plain long millisecond values; the constructor does not check that first is
     * at or before last.
     */
    public final long firstRecordedAtMillis;
    public final long lastRecordedAtMillis;
    public final long totalCount;

    public OutgoingMmsJournalCorruptionNotice(long firstRecordedAtMillis, long lastRecordedAtMillis, long totalCount) {
        this.firstRecordedAtMillis = firstRecordedAtMillis;
        this.lastRecordedAtMillis = lastRecordedAtMillis;
        this.totalCount = totalCount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OutgoingMmsJournalCorruptionNotice)) return false;
        OutgoingMmsJournalCorruptionNotice that = (OutgoingMmsJournalCorruptionNotice) other;
        // Instances are equal only when all three fields match.
        return this.firstRecordedAtMillis == that.firstRecordedAtMillis
                && this.lastRecordedAtMillis == that.lastRecordedAtMillis
                && this.totalCount == that.totalCount;
    }

    @Override
    public final int hashCode() {
        // Combines the three Long hashes with multiplier 31; for first=1, last=2, total=3 this
        // gives (1*31+2)*31+3 = 1026.
        int result = Long.hashCode(this.firstRecordedAtMillis);
        result = result * 31 + Long.hashCode(this.lastRecordedAtMillis);
        result = result * 31 + Long.hashCode(this.totalCount);
        return result;
    }

    @Override
    public final String toString() {
        return "OutgoingMmsJournalCorruptionNotice(firstRecordedAtMillis=" + this.firstRecordedAtMillis
                + ", lastRecordedAtMillis=" + this.lastRecordedAtMillis
                + ", totalCount=" + this.totalCount + ")";
    }
}
