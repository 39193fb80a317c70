/*
 * Failure result naming the rejected input field and a detail text.
 */
package app.mms2

data class MmsInvalidInput(val field: String, val detail: String) : FailureResult
