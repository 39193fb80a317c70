/*
 * Describes image content by its byte length, SHA-256 digest and pixel size, and rejects records
 * that are empty or have no area.
 */
package app.composer.image

internal data class ComposerImageFingerprint(
    val lengthBytes: Int,
    val sha256: ContentDigest,
    val width: Int,
    val height: Int,
) {
    /**
     * A zero or negative length, width or height throws IllegalArgumentException when the object
     * is built.
     */
    init {
        require(lengthBytes > 0)
        require(width > 0)
        require(height > 0)
    }

    override fun toString() =
        "ComposerImageContentFingerprint(" +
            "lengthBytes=$lengthBytes, sha256=$sha256, " +
            "width=$width, height=$height)"
}
