package app.composer.image

// Names under which the conversation screen reads the store's lookup results.

/** A lookup whose lease exists but whose private blob is gone. */
internal typealias BlobMissingState = PrivateBlobMissing

/** A lookup whose lease exists but whose private blob no longer matches its record. */
internal typealias BlobCorruptState = PrivateBlobCorrupt

/** A lookup that found no lease for the owner. */
internal typealias AbsentOutcome = LeaseNotFound
