/*
 * A DraftOutcome reporting that composition failed with the given CodecError.
 */
package app.draft

import app.mms3.CodecError

internal data class CompositionFailure(val reason: CodecError) : DraftOutcome {
    override fun toString(): String = "CompositionFailed(reason=$reason)"
}
