/*
 * Request error wrapping a codec error, printed as Codec(reason=...).
 */
package app.mms

import app.mms3.CodecError

internal sealed interface RequestError

internal data class CodecFailure(val reason: CodecError) : RequestError {
    override fun toString(): String = "Codec(reason=$reason)"
}
