/*
 * Request error naming the request field at fault plus a detail message.
 */
package app.mms

internal data class InvalidRequest(
    val field: String,
    val detail: String,
) : RequestError
