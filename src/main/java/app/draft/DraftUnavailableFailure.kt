/*
 * A DraftOutcome reporting the DraftError that made a draft unavailable.
 */
package app.draft

import app.mms2.DraftError

internal data class DraftUnavailableFailure(val reason: DraftError) : DraftOutcome {
    override fun toString(): String = "DraftUnavailable(reason=$reason)"
}
