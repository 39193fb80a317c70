/*
 * Value returned by a journal prune, holding how many completed records were removed. Two reports
 * are equal exactly when their counts match.
 */
package app.mms;

public final class IncomingMmsJournalPruneReport {
    public final int completedRecordsRemoved;

    public IncomingMmsJournalPruneReport(int completedRecordsRemoved) {
        this.completedRecordsRemoved = completedRecordsRemoved;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncomingMmsJournalPruneReport)) {
            return false;
        }
        IncomingMmsJournalPruneReport other = (IncomingMmsJournalPruneReport) o;
        return completedRecordsRemoved == other.completedRecordsRemoved;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int unchanged, so a report of 3 removals hashes to 3.
        return Integer.hashCode(completedRecordsRemoved);
    }

    @Override
    public final String toString() {
        return "IncomingMmsJournalPruneReport(completedRecordsRemoved=" + completedRecordsRemoved + ")";
    }
}
