/*
 * A RecoveryFailure wrapping a CodecError; prints as Codec(reason=...), the same text form as
 * CodecFieldFailure.
 */
package app.draft

import app.mms3.CodecError

internal data class CodecFailure(val reason: CodecError) : RecoveryFailure {
    override fun toString(): String = "Codec(reason=$reason)"
}
