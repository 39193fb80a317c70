package images

import app.composer.image.ComposerImageToken

/** The id a reserved image is kept under in the lease store: its image token. */
internal typealias ImageLeaseId = ComposerImageToken
