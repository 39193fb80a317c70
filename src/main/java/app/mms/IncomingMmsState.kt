package app.mms

/**
 * Where an incoming MMS operation stands: download (prepared, callback registered, dispatching,
 * dispatched, retrieve processing, retryable failure), protocol response (pending, prepared,
 * dispatching, dispatched, retryable failure), waiting for a manual retry, or complete.
 */
enum class IncomingMmsState {
    PREPARED,
    CALLBACK_REGISTERED,
    DOWNLOAD_DISPATCHING,
    DOWNLOAD_DISPATCHED,
    RETRIEVE_PROCESSING,
    DOWNLOAD_FAILED_RETRYABLE,
    PROTOCOL_RESPONSE_PENDING,
    PROTOCOL_RESPONSE_PREPARED,
    PROTOCOL_RESPONSE_DISPATCHING,
    PROTOCOL_RESPONSE_DISPATCHED,
    PROTOCOL_RESPONSE_FAILED_RETRYABLE,
    AWAITING_MANUAL_RETRY,
    COMPLETE,
}
