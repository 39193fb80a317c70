/*
 * A RecoveryFailure carrying the DraftError that blocked promoting a draft.
 */
package app.draft

import app.mms2.DraftError

internal data class DraftPromotionFailure(val reason: DraftError) : RecoveryFailure {
    override fun toString(): String = "DraftPromotion(reason=$reason)"
}
