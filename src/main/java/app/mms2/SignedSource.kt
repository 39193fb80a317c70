package app.mms2

/**
 * Where a promoted part's bytes come from, with the part signature they must give: [InlineBinary],
 * [CopyingBinary] (both give it through [getSignature]) or [BinarySignature] (as [expectedSignature]).
 * Each reads the other, so every source overrides one of the two.
 */
sealed interface SignedSource {
    val expectedSignature: PromotionPartSignature get() = getSignature()

    fun getSignature(): PromotionPartSignature = expectedSignature
}
