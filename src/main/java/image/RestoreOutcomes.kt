package image

// Names under which the composer's image restore reads the lease store's results.

/** The lease resolved: its state is the composer's to show. */
internal typealias LeaseGranted = app.composer.image.LeaseResolved

/** The lease's state was recovered from the journal, though its private blob is gone. */
internal typealias LeaseRecovered = app.composer.image.PrivateBlobMissing

/** The lease's private blob no longer matches it: the image is held but cannot be restored. */
internal typealias LeaseInUse = app.composer.image.PrivateBlobCorrupt
