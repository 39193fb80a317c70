/*
 * Marks an image write whose blob state was committed to the store.
 */
package app.composer.image

internal data class Committed(
    val state: BlobCommitted,
) : ImageWriteResult
