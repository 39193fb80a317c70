package app.mms2

/** Names of a draft promotion plan. */
object MmsDraftPromotionPlan {
    /** How far a promotion's children got ([PromotionChildren.progress]). */
    interface Progress
}
