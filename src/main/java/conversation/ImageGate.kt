package conversation

import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerTarget

/** An outgoing composer image session: the fence of its target, owner key and token. */
typealias Provider = ComposerImageOutgoingFence

/** The image a session holds the screen's image gate for: its lease owner and token. */
data class ImageGateKey(val ownerKey: LeaseOwnerKey, val token: ComposerImageToken)

/** Where the image gate's key stands: ready for work, recovering, or finished by a release or a discard. */
enum class ImageGateState { READY, RECOVERING, RELEASED, DISCARDED }

/** One entry of the composer into [target]; only the gate's active ticket may load it. */
class ComposerTicket(val id: Long, val target: ComposerTarget) {
    override fun toString(): String = "ComposerTicket(id=$id, target=$target)"
}
