/*
 * A SendFailure case wrapping the IllegalArgumentException that rejected a request.
 */
package app.sms

data class InvalidRequest(
    val cause: IllegalArgumentException,
) : SendFailure
