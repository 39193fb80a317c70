package app.draft

import app.mms2.MmsTextDraftPromotion

/**
 * Carries an expected revision and the published MMS text draft promotion.
 */
data class PromotionPublished(
    override val expectedRevision: Long,
    val publication: MmsTextDraftPromotion,
) : ExpectedRevisionSource
