/*
 * Conversation item pointing at one image attachment of a message, placed by index and count, with
 * equality over all four fields.
 */
package app.messaging3

import app.mms2.DraftAttachment

/** Image attachment item; its offset is the attachment's byte length. */
internal class ImageAttachmentSpec(
    override val message: ConversationRef,
    val imageAttachment: DraftAttachment,
    override val index: Int,
    override val count: Int,
) : ConversationItem {
    /**
     * Recomputed from getData() on every read; an empty attachment gives 0.
     */
    override val offset: Int
        get() = imageAttachment.getData().size

    /**
     * offset is left out because it derives from imageAttachment.
     */
    override fun equals(other: Any?): Boolean =
        other is ImageAttachmentSpec &&
            message == other.message &&
            imageAttachment == other.imageAttachment &&
            index == other.index &&
            count == other.count

    /**
     * Mirrors equals by combining the same four fields with the 31 multiplier, so equal specs hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = message.hashCode()
        result = 31 * result + imageAttachment.hashCode()
        result = 31 * result + index
        return 31 * result + count
    }
}
