package records

import app.composer.image.ImageDescriptor

/** A private image record read back from the composer image store: its descriptor and JPEG bytes. */
internal class CompletionListener(
    val descriptor: ImageDescriptor,
    val bytes: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is CompletionListener && descriptor == other.descriptor && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = 31 * descriptor.hashCode() + bytes.contentHashCode()
}
