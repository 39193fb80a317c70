/*
 * Error value naming the rejected input field and a detail text.
 */
package app.mms2

data class DraftInvalidInput(val field: String, val detail: String) : DraftError
