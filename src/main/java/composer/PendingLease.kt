package composer

import app.composer.image.BlobState
import app.composer.image.StoreAccessor

/**
 * A composer image lease readied for a blob-only release: [state] is what the journal holds now.
 * The release goes on only with none of: a [failure] of its private blob (missing or corrupt), a
 * [conflict] (the journal holds another image under the owner), a [rejection] (no committed
 * private blob is what backs it).
 */
internal data class PendingLease(
    val state: StoreAccessor,
    val failure: BlobState? = null,
    val conflict: StoreAccessor? = null,
    val rejection: StoreAccessor? = null,
)
