/*
 * Holds one subscription's id, its slot index and its display name.
 */
package app.messaging3

data class ActiveSubscription(
    val subscriptionId: Int,
    val slotIndex: Int,
    val displayName: String
)
