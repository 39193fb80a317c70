package app.messaging3

import app.composer.image.StoreAccessor

data class LeaseContext(
    val conversationTarget: ComposerTarget,
    val target: GroupMmsLeaseTarget,
    val state: StoreAccessor,
) {
    /**
     * Returns a copy with both targets kept; this instance is unchanged.
     */
    fun withState(next: StoreAccessor): LeaseContext =
        copy(state = next)
}
