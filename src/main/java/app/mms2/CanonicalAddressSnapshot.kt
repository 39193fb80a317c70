/*
 * Pairs canonical address rows with the list of normalized recipient strings.
 */
package app.mms2

data class CanonicalAddressSnapshot(
    val rows: List<CanonicalAddressRow>,
    val normalizedRecipients: List<String>,
)
