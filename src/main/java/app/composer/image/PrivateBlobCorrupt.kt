package app.composer.image

/**
 * The private blob of the given lease state is corrupt. As a data class, two instances are equal
 * exactly when their accessors are equal.
 */
internal data class PrivateBlobCorrupt(val state: StoreAccessor) : BlobState, ImageBlobState
