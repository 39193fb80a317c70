/*
 * Conversation item whose index, count and offset are read from the descriptor's width, height and
 * byte length on each access.
 */
package app.messaging3

import app.composer.image.ImageDescriptor

/** Item backed by a staged image descriptor. */
internal data class Staged(
    override val message: ConversationRef,
    val descriptor: ImageDescriptor,
) : ConversationItem {
    override val index: Int
        get() = descriptor.width
    override val count: Int
        get() = descriptor.height
    override val offset: Int
        get() = descriptor.lengthBytes

    /**
     * Labels the message field as target in the string form.
     */
    override fun toString(): String = "Staged(target=$message, descriptor=$descriptor)"
}
