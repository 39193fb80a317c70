/*
 * Describes a stored image by token, creation time, length, digest and dimensions.
 */
package app.composer.image

internal data class ImageDescriptor(
    val token: ComposerImageToken,
    val createdAtMillis: Long,
    val lengthBytes: Int,
    val sha256: ContentDigest,
    val width: Int,
    val height: Int,
) {
    /**
     * Each check throws IllegalArgumentException, so a zero time, zero length or zero-sized image
     * cannot be built.
     */
    init {
        require(createdAtMillis > 0)
        require(lengthBytes > 0)
        require(width > 0)
        require(height > 0)
    }

    /**
     * Prints every field on one line.
     */
    override fun toString() =
        "ComposerImageDescriptor(token=$token, createdAtMillis=$createdAtMillis, lengthBytes=$lengthBytes, sha256=$sha256, width=$width, height=$height)"
}
