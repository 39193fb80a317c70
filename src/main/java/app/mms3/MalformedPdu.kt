/*
 * CodecError carrying a free-text detail about a malformed PDU.
 */
package app.mms3

data class MalformedPdu(
    val detail: String,
) : CodecError
