package app.mms2

/** One provider row standing for a promotion child: an [AddressRow] or a [PartRecord]. */
sealed interface PromotionBody {
    /** Whether the row's part file is copied rather than written inline. */
    val partFileCandidate: Boolean

    /** The row's sub_id (-1 neutral), or null where the provider keeps no subscription. */
    val subscriptionIdValue: Int?
}
