/*
 * A FailureSource wrapping an Exception; toString labels it PlatformFailure, not PlatformFault.
 */
package app.sms

data class PlatformFault(
    val cause: Exception,
) : FailureSource {
    override fun toString(): String = "PlatformFailure(cause=$cause)"
}
