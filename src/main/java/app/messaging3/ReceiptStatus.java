/*
 * Empty marker type for receipt statuses. It declares no methods.
 */
package app.messaging3;

public interface ReceiptStatus {

}
