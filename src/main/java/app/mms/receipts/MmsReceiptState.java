/*
 * Counts of an MMS message's recipients by delivery-report and read-report outcome. The
 * constructor assigns every field and then checks the invariants in order, throwing
 * IllegalArgumentException at the first broken one, so no instance holds inconsistent counts.
 * Delivery and read reports are checked independently: each reported count may range up to the
 * total, with no relation between the two. equals, hashCode and toString cover all eight counts.
 */
package app.mms.receipts;

public final class MmsReceiptState {
    public final int deletedWithoutReadRecipients;
    public final int deliveredRecipients;
    public final int deliveryFailedRecipients;
    public final int deliveryPendingRecipients;
    public final int deliveryReportedRecipients;
    public final int readRecipients;
    public final int readReportedRecipients;
    public final int totalRecipients;

    public MmsReceiptState(int totalRecipients, int deliveryReportedRecipients, int deliveredRecipients,
            int deliveryFailedRecipients, int deliveryPendingRecipients, int readReportedRecipients,
            int readRecipients, int deletedWithoutReadRecipients) {
        this.totalRecipients = totalRecipients;
        this.deliveryReportedRecipients = deliveryReportedRecipients;
        this.deliveredRecipients = deliveredRecipients;
        this.deliveryFailedRecipients = deliveryFailedRecipients;
        this.deliveryPendingRecipients = deliveryPendingRecipients;
        this.readReportedRecipients = readReportedRecipients;
        this.readRecipients = readRecipients;
        this.deletedWithoutReadRecipients = deletedWithoutReadRecipients;
        // Only this check has a specific message; every later failure throws the generic "Failed
        // requirement.", so the message alone does not say which rule broke.
        if (totalRecipients <= 0) {
            throw new IllegalArgumentException("MMS receipt state requires recipients");
        }
        // The delivered, failed and pending counts have no separate upper bound; the total caps
        // them only through their sum, which must equal the reported count.
        if (deliveryReportedRecipients < 0 || deliveryReportedRecipients > totalRecipients) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (deliveredRecipients < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (deliveryFailedRecipients < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (deliveryPendingRecipients < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // For example, with total 5 and reported 4, delivered 2, failed 1 and pending 1 pass;
        // raising pending to 2 gives 5, which is not 4, and throws.
        if (deliveredRecipients + deliveryFailedRecipients + deliveryPendingRecipients != deliveryReportedRecipients) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Read reports follow the same shape: the reported count lies in 0 to total, and its two
        // parts are non-negative and sum to it exactly.
        if (readReportedRecipients < 0 || readReportedRecipients > totalRecipients) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (readRecipients < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (deletedWithoutReadRecipients < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // For example, 3 read reports split as 2 read and 1 deleted without reading pass, while 2
        // and 2 throw.
        if (readRecipients + deletedWithoutReadRecipients != readReportedRecipients) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MmsReceiptState)) {
            return false;
        }
        MmsReceiptState that = (MmsReceiptState) other;
        return this.totalRecipients == that.totalRecipients
                && this.deliveryReportedRecipients == that.deliveryReportedRecipients
                && this.deliveredRecipients == that.deliveredRecipients
                && this.deliveryFailedRecipients == that.deliveryFailedRecipients
                && this.deliveryPendingRecipients == that.deliveryPendingRecipients
                && this.readReportedRecipients == that.readReportedRecipients
                && this.readRecipients == that.readRecipients
                && this.deletedWithoutReadRecipients == that.deletedWithoutReadRecipients;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order: each step adds the next count and multiplies by
        // 31, and the last count is added without multiplying. Integer.hashCode returns the value
        // itself, so the total ends up weighted by 31^7, and overflow wraps silently.
        int result = Integer.hashCode(this.totalRecipients) * 31;
        result = (result + Integer.hashCode(this.deliveryReportedRecipients)) * 31;
        result = (result + Integer.hashCode(this.deliveredRecipients)) * 31;
        result = (result + Integer.hashCode(this.deliveryFailedRecipients)) * 31;
        result = (result + Integer.hashCode(this.deliveryPendingRecipients)) * 31;
        result = (result + Integer.hashCode(this.readReportedRecipients)) * 31;
        result = (result + Integer.hashCode(this.readRecipients)) * 31;
        return Integer.hashCode(this.deletedWithoutReadRecipients) + result;
    }

    @Override
    public final String toString() {
        return "MmsReceiptState(totalRecipients=" + this.totalRecipients
                + ", deliveryReportedRecipients=" + this.deliveryReportedRecipients
                + ", deliveredRecipients=" + this.deliveredRecipients
                + ", deliveryFailedRecipients=" + this.deliveryFailedRecipients
                + ", deliveryPendingRecipients=" + this.deliveryPendingRecipients
                + ", readReportedRecipients=" + this.readReportedRecipients
                + ", readRecipients=" + this.readRecipients
                + ", deletedWithoutReadRecipients=" + this.deletedWithoutReadRecipients + ")";
    }
}
