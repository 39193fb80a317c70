/*
 * Failure naming the record field at fault plus a detail message.
 */
package app.mms

internal data class InvalidRecord(
    val field: String,
    val detail: String,
) : Failure
