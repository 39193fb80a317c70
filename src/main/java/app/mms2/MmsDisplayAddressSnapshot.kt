/*
 * Groups signed display addresses with collection failures and a completeness flag.
 */
package app.mms2

internal data class MmsDisplayAddressSnapshot(
    val addresses: List<SignedAddress>,
    val issues: List<FailureResult>,
    val complete: Boolean
)
