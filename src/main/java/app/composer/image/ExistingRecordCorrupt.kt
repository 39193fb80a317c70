/*
 * Marks a write that found an already corrupt record.
 */
package app.composer.image

internal data class ExistingRecordCorrupt(
    val state: StoreAccessor,
) : ImageWriteResult
