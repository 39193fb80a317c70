/*
 * Valid decision state holding a payload; toString prints the byte values, not the array
 * reference.
 */
package mms.staging

data class ValidPayload(val payload: ByteArray) : DecisionState {
    override fun toString(): String = "Valid(payload=${payload.contentToString()})"
}
