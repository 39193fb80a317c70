/*
 * A SendFailure case that wraps any Exception as its cause.
 */
package app.sms

data class PlatformFailure(
    val cause: Exception,
) : SendFailure
