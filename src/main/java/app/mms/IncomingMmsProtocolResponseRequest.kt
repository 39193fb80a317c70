/*
 * Carries what is needed to send a protocol response for one incoming MMS: the operation token,
 * the notification's message and subscription ids, both transaction ids, the content location and
 * the delivery status kind. Equality and hashing cover all seven fields, and the retrieve
 * transaction id may be null.
 */
package app.mms

import app.mms3.MmsTransactionId
import mms.staging.OperationToken

internal class IncomingMmsProtocolResponseRequest(
  val operationToken: String,
  val notificationMessageId: Long,
  val subscriptionId: Int,
  val notificationTransactionId: MmsTransactionId,
  val retrieveTransactionId: MmsTransactionId?,
  val contentLocation: String,
  val kind: DeliveryStatus,
) {
  override fun toString(): String {
      return "IncomingMmsProtocolResponseRequest(" +
        "operationToken=${OperationToken.describe(operationToken)}, " +
        "notificationMessageId=${notificationMessageId}, " +
        "subscriptionId=${subscriptionId}, " +
        "notificationTransactionId=${notificationTransactionId}, " +
        "retrieveTransactionId=${retrieveTransactionId}, " +
        "contentLocation=${contentLocation}, " +
        "kind=${kind})"
    }

  override fun hashCode(): Int {
    var result = operationToken.hashCode()
    result = result * 31 + notificationMessageId.hashCode()
    result = result * 31 + subscriptionId.hashCode()
    // Transaction ids are hashed by their byte content; a null retrieve id on the next line adds
    // 0, so that slot simply contributes nothing.
    result = result * 31 + notificationTransactionId.rawBytes.contentHashCode()
    result = result * 31 + (retrieveTransactionId?.rawBytes?.contentHashCode() ?: 0)
    result = result * 31 + contentLocation.hashCode()
    result = result * 31 + kind.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IncomingMmsProtocolResponseRequest) return false
    if (operationToken != other.operationToken) return false
    if (notificationMessageId != other.notificationMessageId) return false
    if (subscriptionId != other.subscriptionId) return false
    if (notificationTransactionId != other.notificationTransactionId) return false
    if (retrieveTransactionId != other.retrieveTransactionId) return false
    if (contentLocation != other.contentLocation) return false
    if (kind != other.kind) return false
    return true
  }
}
