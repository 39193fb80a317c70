/*
 * Pairs one MMS part's metadata with the provider row issues found while reading it.
 */
package app.mms2

public data class DisplayPartRead(
    val part: MmsPartMetadata,
    val issues: List<MmsProviderRowIssue>,
)
