/*
 * An ExactMessageFailure wrapping a CodecError; its text matches CodecFailure's Codec(reason=...)
 * form.
 */
package app.draft

import app.mms3.CodecError

internal data class CodecFieldFailure(val reason: CodecError) : ExactMessageFailure {
    override fun toString(): String = "Codec(reason=$reason)"
}
