package app.composer.image

/**
 * As a data class, two instances are equal exactly when their accessors are equal.
 */
data class PrivateBlobMissing(val state: StoreAccessor) :
    ImageBlobState
