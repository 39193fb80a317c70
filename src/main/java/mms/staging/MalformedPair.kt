/*
 * Subscription result pairing legacy and indexed keys, where construction throws
 * IllegalArgumentException unless at least one of them is a MalformedResult.
 */
package mms.staging

internal data class MalformedPair(
    val legacy: SubscriptionKey,
    val indexed: SubscriptionKey,
) : SubscriptionResult {
    init {
        require(legacy is MalformedResult || indexed is MalformedResult)
    }

    override fun toString(): String = "Malformed(legacy=$legacy, indexed=$indexed)"
}
