package app.composer.image

/**
 * The private blob of the given lease state is missing.
 */
internal data class PrivateBlobMissing(val state: StoreAccessor) : BlobState
