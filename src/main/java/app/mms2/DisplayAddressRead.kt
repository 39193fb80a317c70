/*
 * Pairs an address that was read with the row issues found while reading it.
 */
package app.mms2

data class DisplayAddressRead(
    val address: MmsAddress,
    val issues: List<MmsProviderRowIssue>,
)
