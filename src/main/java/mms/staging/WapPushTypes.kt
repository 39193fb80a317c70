package mms.staging

/** Why a WAP push was not taken as an MMS PDU. */
enum class MmsHeader {
    UNSUPPORTED_ACTION,
    UNSUPPORTED_CONTENT_TYPE,
    MISSING_PAYLOAD,
    INVALID_PAYLOAD_TYPE,
    EMPTY_PAYLOAD,
    PAYLOAD_TOO_LARGE,
}

/** The WAP push extras read besides the PDU. */
enum class MmsHeaderKey {
    TRANSACTION_ID,
    PDU_TYPE,
    LEGACY_SUBSCRIPTION,
    INDEXED_SUBSCRIPTION,
}

/** The type a push extra's value had. */
enum class ValueType {
    NULL,
    BYTE,
    SHORT,
    INT,
    LONG,
    OTHER,
}

/** Why a push extra's value was not usable. */
enum class MalformedReason {
    NULL_VALUE,
    UNSUPPORTED_TYPE,
    NEGATIVE,
    OUT_OF_RANGE,
}

/** A push extra as read from the intent: absent, or present with its value. */
sealed interface IntentExtra

data object MissingField : IntentExtra

data class DeliveryIssueCorruptionNotice(val value: Any?) : IntentExtra

/** A push extra bounded to one octet: absent, malformed or its number. */
sealed interface ParseOutcome

data object MissingOutcome : ParseOutcome

data class ParsedNumber(val value: Int) : ParseOutcome

/** No subscription extra was present. */
data object MissingSubscriptionKey : SubscriptionKey

/** Neither subscription extra was present. */
data object NoSubscription : SubscriptionResult

/** Tokens: 32 lowercase hex characters. */
object TokenFormat {
    fun isValidId(value: String): Boolean = HexSupport.IdPattern.matches(value)
}

/** Which staged PDUs a staging URI names, by its first path segment. */
enum class StagingKind(val segment: String) {
    SEND_SOURCE("send"),
    DOWNLOAD_DESTINATION("download"),
}
