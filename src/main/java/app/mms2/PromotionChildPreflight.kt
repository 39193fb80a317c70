/*
 * Pairs an optional subscription id with a binary-copying flag.
 */
package app.mms2

internal data class PromotionChildPreflight(
    val subscriptionId: Int?,
    val copyingBinary: Boolean,
)
