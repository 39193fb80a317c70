/*
 * Identifies an incoming MMS notification by its transaction id, content location and subscription
 * id; equality needs all three to match, while the text shows only the subscription.
 */
package app.mms

import app.mms3.MmsTransactionId

class IncomingMmsNotificationIdentity(
  val notificationTransactionId: MmsTransactionId,
  val contentLocation: String,
  val subscriptionId: Int,
) {
  override fun toString(): String {
      // Transaction id and content location are kept out of the text.
      return "IncomingMmsNotificationIdentity(transactionId=<redacted>" +
          ", contentLocation=<redacted>" +
          ", subscriptionId=${subscriptionId})"
    }

  override fun hashCode(): Int {
    // Hashes the id's byte content rather than the array reference, so two ids built from equal
    // bytes give the same starting value.
    var result = notificationTransactionId.rawBytes.contentHashCode()
    result = result * 31 + contentLocation.hashCode()
    result = result * 31 + subscriptionId.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IncomingMmsNotificationIdentity) return false
    if (notificationTransactionId != other.notificationTransactionId) return false
    if (contentLocation != other.contentLocation) return false
    if (subscriptionId != other.subscriptionId) return false
    return true
  }
}
