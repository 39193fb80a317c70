/*
 * A ValidationResult case carrying an SmsCallbackIdentity; toString prints it as Valid.
 */
package app.sms

data class ValidResult(
    val identity: SmsCallbackIdentity,
) : ValidationResult {
    override fun toString(): String = "Valid(identity=$identity)"
}
