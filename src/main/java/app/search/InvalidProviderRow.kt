/*
 * A FailureReason carrying a nullable message id and the SmsRowField it concerns.
 */
package app.search

data class InvalidProviderRow(
    val messageId: Long?,
    val field: SmsRowField,
) : FailureReason
