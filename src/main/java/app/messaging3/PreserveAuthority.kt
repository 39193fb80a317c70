package app.messaging3

/** The provider (or an outgoing send) holds the image: the lease is kept, not deleted. */
object PreserveAuthority : ReleaseDecision
