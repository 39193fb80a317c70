/*
 * A SendDecision case holding the address to send to; toString prints Valid(address=...).
 */
package app.sms

data class ValidAddress(
    val address: String,
) : SendDecision {
    override fun toString(): String = "Valid(address=$address)"
}
