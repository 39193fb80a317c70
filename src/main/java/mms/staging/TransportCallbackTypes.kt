package mms.staging

/** The SmsManager transport a callback comes from: sending (with its response PDU) or downloading. */
enum class CallbackOwner {
    OUTGOING_MESSAGE,
    INBOX,
}

/** What a transport callback completes, the transport it runs on and its callback URI segment. */
enum class CallbackOperation(val owner: CallbackOwner, val pathSegment: String) {
    INCOMING_DOWNLOAD(CallbackOwner.INBOX, "incoming-download"),
    INCOMING_PROTOCOL_RESPONSE(CallbackOwner.OUTGOING_MESSAGE, "incoming-protocol-response"),
    OUTGOING_MESSAGE(CallbackOwner.OUTGOING_MESSAGE, "outgoing-message"),
}

/** A stored transport callback record: expected, or terminal with its outcome. */
internal sealed interface ParsedRecord {
    val identity: MmsTransportCallbackIdentity
    val requestCode: Int
    val outgoingCorrelation: MmsOutgoingCallbackCorrelation?
}

/** Why a callback's HTTP status could not be read. */
enum class HttpIssue {
    HTTP_STATUS_UNREADABLE,
    HTTP_STATUS_WRONG_TYPE,
}

/** What a callback says of the M-Send.conf it should carry. */
sealed interface MmsSendConfEvidence

/** The operation carries no M-Send.conf. */
data object NotApplicable : MmsSendConfEvidence

/** The callback had no M-Send.conf. */
data object Absent : MmsSendConfEvidence

/** A success recorded before evidence was kept, so unverified. */
data object DraftHeader : MmsSendConfEvidence

/** The M-Send.conf was there but unusable. */
data class RouteFailure(val reason: RouteDecision) : MmsSendConfEvidence

/** Why an M-Send.conf was unusable. */
enum class RouteDecision {
    WRONG_EXTRA_TYPE,
    EMPTY,
    OVERSIZED,
    WRONG_PDU_TYPE,
    MALFORMED,
    RESOURCE_LIMIT,
    CODEC_REJECTED,
    UNREADABLE_EXTRA,
}

/** The platform result of a transport callback. */
sealed interface MmsSendResult

data object SuccessOutcome : MmsSendResult

data class ErrorOutcome(val code: PlatformCode, val rawResultCode: Int, val httpStatusCode: Int?) : MmsSendResult

/** SmsManager's MMS error codes. */
enum class PlatformCode {
    UNSPECIFIED,
    INVALID_APN,
    UNABLE_TO_CONNECT,
    HTTP_FAILURE,
    IO_ERROR,
    RETRY,
    CONFIGURATION_ERROR,
    NO_DATA_NETWORK,
    INVALID_SUBSCRIPTION,
    INACTIVE_SUBSCRIPTION,
    DATA_DISABLED,
    DISABLED_BY_CARRIER,
    UNKNOWN,
}

/** What MmsTransportCallbackReceiver makes of a callback broadcast: ValidTransportCallback or RejectedFailure. */
interface MmsSendConfResult

/** Why MmsTransportCallbackReceiver rejected a callback broadcast. */
enum class RejectionCause {
    UNEXPECTED_ACTION,
    UNEXPECTED_COMPONENT,
    MISSING_IDENTITY,
    INVALID_IDENTITY,
}
