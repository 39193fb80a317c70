/*
 * Immutable view of MMS receipt state: delivery and read statuses plus how many recipients
 * reported each, out of the total. All five fields take part in equality, hashing and the text
 * form.
 */
package app.messaging3;

public final class TimelineMmsReceiptPresentation {
    public final DeliveryStatus delivery;
    public final ReadStatus read;
    public final int deliveryReportedRecipients;
    public final int readReportedRecipients;
    public final int totalRecipients;

    public TimelineMmsReceiptPresentation(DeliveryStatus delivery, ReadStatus read, int deliveryReportedRecipients, int readReportedRecipients, int totalRecipients) {
        this.delivery = delivery;
        this.read = read;
        this.deliveryReportedRecipients = deliveryReportedRecipients;
        this.readReportedRecipients = readReportedRecipients;
        this.totalRecipients = totalRecipients;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TimelineMmsReceiptPresentation)) {
            return false;
        } else if (this.delivery != ((TimelineMmsReceiptPresentation) o).delivery) {
            return false;
        } else if (this.read != ((TimelineMmsReceiptPresentation) o).read) {
            return false;
        } else if (this.deliveryReportedRecipients != ((TimelineMmsReceiptPresentation) o).deliveryReportedRecipients) {
            return false;
        } else if (this.readReportedRecipients != ((TimelineMmsReceiptPresentation) o).readReportedRecipients) {
            return false;
        } else {
            return this.totalRecipients == ((TimelineMmsReceiptPresentation) o).totalRecipients;
        }
    }

    public int hashCode() {
        DeliveryStatus deliveryStatus = this.delivery;
        // A null status counts as 0 here, so hashing works when delivery or read is absent.
        int n = (deliveryStatus == null ? 0 : deliveryStatus.hashCode()) * 31;
        ReadStatus readStatus = this.read;
        int i = (n + (readStatus != null ? readStatus.hashCode() : 0)) * 31;

        // The fields fold in order as (((delivery·31 + read)·31 + deliveryReported)·31 +
        // readReported)·31 + total. With both statuses null and counts 1, 2 and 3: 0, then 31 + 2
        // = 33, then 1023 + 3 = 1026.
        return Integer.hashCode(this.totalRecipients) + (((i + Integer.hashCode(this.deliveryReportedRecipients)) * 31) + Integer.hashCode(this.readReportedRecipients)) * 31;
    }

    public String toString() {
        var sb = new StringBuilder("TimelineMmsReceiptPresentation(delivery=");
        // StringBuilder prints a null status as "null", so this never fails on missing statuses.
        sb.append(this.delivery);
        sb.append(", read=");
        sb.append(this.read);
        sb.append(", deliveryReportedRecipients=");
        sb.append(this.deliveryReportedRecipients);
        sb.append(", readReportedRecipients=");
        sb.append(this.readReportedRecipients);
        sb.append(", totalRecipients=");
        sb.append(this.totalRecipients);
        sb.append(')');
        return sb.toString();
    }

}
