/*
 * Pairs a text value with a flag marking whether it was truncated.
 */
package app.mms.details

data class BoundedDisplayText(
	val text: String,
	val isTruncated: Boolean,
)
