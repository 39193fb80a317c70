/*
 * A SendOutcome variant with subscription and parts; toString drops the 2, printing
 * SendAsMms(...).
 */
package app.draft

internal data class SendAsMms2(val subscriptionId: Int, val message: MessagePartList) : SendOutcome {
    override fun toString(): String = "SendAsMms(subscriptionId=$subscriptionId, message=$message)"
}
