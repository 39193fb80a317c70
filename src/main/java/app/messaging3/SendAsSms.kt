/*
 * A FailureResult2 naming an SMS recipient, an optional body and a subscription id.
 */
package app.messaging3

data class SendAsSms(
    val recipient: String,
    val body: String?,
    val subscriptionId: Int,
) : FailureResult2
