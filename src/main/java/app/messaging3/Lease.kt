/*
 * Gate state carrying a target together with its lease owner key and image token.
 */
package app.messaging3

import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey

data class Lease(
    override val target: ComposerTarget,
    val ownerKey: LeaseOwnerKey,
    val token: ComposerImageToken,
) : GateState {
    override fun getDraft() = target
}
