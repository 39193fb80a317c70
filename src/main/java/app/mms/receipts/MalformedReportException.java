/*
 * Unchecked exception that carries the offending row's id, always uses the MALFORMED_REPORT_ROW
 * code, and sets no message.
 */
package app.mms.receipts;

public final class MalformedReportException extends RuntimeException {
    public final ReceiptErrorCode errorCode;
    public final Long rowId;

    public MalformedReportException(Long rowId) {
        super();
        ReceiptErrorCode receiptErrorCode = ReceiptErrorCode.MALFORMED_REPORT_ROW;
        this.rowId = rowId;
        this.errorCode = receiptErrorCode;
    }
}
