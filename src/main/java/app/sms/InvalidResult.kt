/*
 * A ValidationResult case holding a text reason; toString prints it as Invalid.
 */
package app.sms

data class InvalidResult(
    val reason: String,
) : ValidationResult {
    override fun toString(): String = "Invalid(reason=$reason)"
}
