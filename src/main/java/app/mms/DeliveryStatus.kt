package app.mms

/**
 * The protocol response an incoming operation owes the MMSC: NotifyResp.ind for an automatic
 * retrieval, Acknowledge.ind for a manual one, a deferred NotifyResp.ind handing off to manual
 * retrieval, none at all, or a submission whose outcome is unknown.
 */
enum class DeliveryStatus {
    AUTO_RETRIEVAL,
    MANUAL_RETRIEVAL,
    NOTIFY_DEFERRED,
    NO_RESPONSE_REQUIRED,
    SUBMISSION_UNCERTAIN,
}
