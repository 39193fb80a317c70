/*
 * Pairs a part's metadata with a name and optional inline bytes.
 */
package app.mms2

data class PreflightOutgoingPart(
    val part: MmsPartMetadata,
    val name: String,
    val inlineBytes: ByteArray?,
)
