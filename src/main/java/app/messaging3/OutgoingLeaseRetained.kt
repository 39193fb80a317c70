package app.messaging3

import app.composer.image.BlobState

/** The send has not yet proven it holds the image (the lease is still transferring). */
object TransferUnconfirmed : RetainReason

/** The store could not release the transferred lease's private copy: [result] is its answer. */
internal data class ReleaseRefused(val result: BlobState) : RetainReason
