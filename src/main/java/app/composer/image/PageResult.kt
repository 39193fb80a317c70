package app.composer.image

/** A store operation that resolved; its value is the lease state (or page) it resolved to. */
internal typealias PageResult = LeaseResolved
