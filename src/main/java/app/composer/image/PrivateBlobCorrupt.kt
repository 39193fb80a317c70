package app.composer.image

/**
 * The private blob of the given lease state is corrupt.
 */
internal data class PrivateBlobCorrupt(val state: StoreAccessor) : BlobState
