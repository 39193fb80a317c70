/*
 * A SendOutcome variant with subscription, recipient and text; toString prints it as
 * SendAsSms(...).
 */
package app.draft

internal data class SendAsSms2(val subscriptionId: Int, val recipient: String, val text: String) : SendOutcome {
    override fun toString(): String = "SendAsSms(subscriptionId=$subscriptionId, recipient=$recipient, text=$text)"
}
