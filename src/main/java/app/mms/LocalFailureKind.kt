package app.mms

/** Why an incoming MMS download failed on this side rather than in the platform (LocalFailure). */
enum class LocalFailureKind {
    /** The notification's expiry passed before the message was downloaded. */
    EXPIRED,
    /** The platform refused the download request. */
    DISPATCH_FAILED,
    /** The downloaded bytes are not an M-Retrieve.conf. */
    MALFORMED_RETRIEVE_CONF,
}
