package app.mms2

/** A promotion plan's recipient: one normalized address, as [PromotionChildren.recipients] holds it. */
typealias MmsTextRecipient = String
