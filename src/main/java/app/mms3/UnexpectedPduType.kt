/*
 * CodecError giving the expected PDU type and the message type found, if any.
 */
package app.mms3

data class UnexpectedPduType(
    val expected: PduType,
    val actualMessageType: Int?,
) : CodecError
