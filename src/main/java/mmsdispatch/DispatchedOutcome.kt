package mmsdispatch

import app.draft.DispatchRecord
import app.draft.DraftOutcome
import app.mms2.MmsTextDraftPromotionSource

/**
 * The draft was promoted and dispatched as [operation]; [record] tells what the dispatch retries, if
 * anything.
 */
data class DispatchedOutcome(val record: DispatchedRecord, val operation: DispatchRecord) : DraftOutcome

/** A dispatch's record: the failure it retries, null on a first dispatch. */
data class DispatchedRecord(val retryFailure: RetriedPromotion?)

/** A retried promotion and the draft it was promoted from. */
data class RetriedPromotion(val promotionSource: MmsTextDraftPromotionSource?)
