/*
 * Wraps a codec error as a failure detail; equality and hash defer entirely to the wrapped error,
 * which the text shows as the reason.
 */
package app.mms

import app.mms3.CodecError

class Codec(val reason: CodecError) : FailureDetail {
    override fun toString(): String = "Codec(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Codec) return false
        if (reason != other.reason) return false
        return true
    }
}
