/*
 * Groups the candidate bodies for one promotion child part.
 */
package app.mms2

internal data class PromotionChildSlot(
    val key: PartResult,
    val neutral: PromotionBody?,
    val selected: PromotionBody?,
    val copying: PartRecord?,
    val legacy: PromotionBody?
) {
    /**
     * Prefers selected, then neutral, then legacy; throws IllegalStateException when all three are
     * null.
     */
    fun activeSlot(): PromotionBody = selected
        ?: neutral
        ?: checkNotNull(legacy)
}
