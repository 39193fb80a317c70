/*
 * Pairs a nullable PartsState with a SendOutcome in a single result value.
 */
package app.sms

data class MultipartReduction(
    val state: PartsState?,
    val outcome: SendOutcome,
)
