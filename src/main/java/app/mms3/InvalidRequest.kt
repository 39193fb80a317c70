/*
 * CodecError naming the offending request field along with a detail message.
 */
package app.mms3

data class InvalidRequest(
    val field: String,
    val detail: String,
) : CodecError
