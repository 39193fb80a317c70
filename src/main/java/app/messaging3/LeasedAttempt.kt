/*
 * Attempt state wrapping a receipt status, such as GroupMmsPromotionAttempt.
 */
package app.messaging3

data class LeasedAttempt(val result: ReceiptStatus) : AttemptState
