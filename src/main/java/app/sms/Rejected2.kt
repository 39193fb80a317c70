/*
 * A SendDecision case holding a RejectionReason; toString prints it as Rejected.
 */
package app.sms

data class Rejected2(
    val reason: RejectionReason,
) : SendDecision {
    override fun toString(): String = "Rejected(reason=$reason)"
}
