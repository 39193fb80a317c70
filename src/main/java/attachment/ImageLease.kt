package attachment

/** The composer image lease as the lease store holds it. */
internal typealias ImageLease = app.composer.image.StoreAccessor

typealias ImageLeaseOwner = app.composer.image.LeaseOwnerKey

typealias ImageToken = app.composer.image.ComposerImageToken
