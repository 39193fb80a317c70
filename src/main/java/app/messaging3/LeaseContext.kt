/*
 * Bundles two lease targets with store state. withState returns a copy that differs only in that
 * state.
 */
package app.messaging3

import app.composer.image.StoreAccessor

internal data class LeaseContext(
    val conversationTarget: ComposerTarget,
    val target: GroupMmsComposerLeaseTarget,
    val state: StoreAccessor,
) {
    fun withState(next: StoreAccessor): LeaseContext =
        copy(state = next)
}
