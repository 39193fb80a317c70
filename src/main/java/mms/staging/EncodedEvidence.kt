/*
 * Holds a kind string plus up to four positional strings, each of which may be omitted.
 */
package mms.staging

internal data class EncodedEvidence(
    val kind: String,
    val first: String = "",
    val second: String = "",
    val third: String = "",
    val fourth: String = "",
)
