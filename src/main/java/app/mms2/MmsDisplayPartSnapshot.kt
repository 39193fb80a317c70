/*
 * Groups signed display parts with collection failures and a completeness flag.
 */
package app.mms2

internal data class MmsDisplayPartSnapshot(
    val parts: List<SignedPart>,
    val issues: List<FailureResult>,
    val complete: Boolean
)
