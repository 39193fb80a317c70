package app.composer.image

/**
 * The private blob of the given lease state is missing. As a data class, two instances are equal
 * exactly when their accessors are equal.
 */
internal data class PrivateBlobMissing(val state: StoreAccessor) : BlobState, ImageBlobState
