/*
 * Holds the native result of an MMS transport callback and converts its raw platform result code
 * into a typed send result. toResult matches rawResultCode against Activity.RESULT_OK, the
 * SmsManager MMS error constants and four further literal codes. It wraps each error in an
 * ErrorOutcome that keeps the raw code and HTTP status alongside the mapped PlatformCode.
 */
package mms.staging

import android.app.Activity
import android.telephony.SmsManager

/** Native result supplied by the transport callback. */
data class MmsTransportCallbackOutcome(
    val identity: MmsTransportCallbackIdentity,
    val rawResultCode: Int,
    val httpStatusCode: Int?,
    val receivedAtMillis: Long,
    val sendConfEvidence: MmsSendConfEvidence,
    val metadataIssue: HttpIssue?,
) {
    /**
     * Codes outside the listed set fall through to PlatformCode.UNKNOWN and still carry the raw
     * code; for example, rawResultCode 99 with HTTP 404 becomes ErrorOutcome(UNKNOWN, 99, 404).
     */
    fun toResult(): MmsSendResult = when (rawResultCode) {
        // Only success drops the raw result code and the HTTP status, yielding SuccessOutcome.
        Activity.RESULT_OK -> SuccessOutcome
        SmsManager.MMS_ERROR_UNSPECIFIED -> ErrorOutcome(
            PlatformCode.UNSPECIFIED,
            rawResultCode,
            httpStatusCode,
        )
        SmsManager.MMS_ERROR_INVALID_APN -> ErrorOutcome(
            PlatformCode.INVALID_APN,
            rawResultCode,
            httpStatusCode,
        )
        SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS -> ErrorOutcome(
            PlatformCode.UNABLE_TO_CONNECT,
            rawResultCode,
            httpStatusCode,
        )
        SmsManager.MMS_ERROR_HTTP_FAILURE -> ErrorOutcome(
            PlatformCode.HTTP_FAILURE,
            rawResultCode,
            httpStatusCode,
        )
        SmsManager.MMS_ERROR_IO_ERROR -> ErrorOutcome(
            PlatformCode.IO_ERROR,
            rawResultCode,
            httpStatusCode,
        )
        SmsManager.MMS_ERROR_RETRY -> ErrorOutcome(
            PlatformCode.RETRY,
            rawResultCode,
            httpStatusCode,
        )
        SmsManager.MMS_ERROR_CONFIGURATION_ERROR -> ErrorOutcome(
            PlatformCode.CONFIGURATION_ERROR,
            rawResultCode,
            httpStatusCode,
        )
        SmsManager.MMS_ERROR_NO_DATA_NETWORK -> ErrorOutcome(
            PlatformCode.NO_DATA_NETWORK,
            rawResultCode,
            httpStatusCode,
        )
        // Literal codes 9 through 12 are matched directly rather than through named SmsManager
        // constants.
        9 -> ErrorOutcome(
            PlatformCode.INVALID_SUBSCRIPTION,
            rawResultCode,
            httpStatusCode,
        )
        10 -> ErrorOutcome(
            PlatformCode.INACTIVE_SUBSCRIPTION,
            rawResultCode,
            httpStatusCode,
        )
        11 -> ErrorOutcome(
            PlatformCode.DATA_DISABLED,
            rawResultCode,
            httpStatusCode,
        )
        12 -> ErrorOutcome(
            PlatformCode.DISABLED_BY_CARRIER,
            rawResultCode,
            httpStatusCode,
        )
        else -> ErrorOutcome(PlatformCode.UNKNOWN, rawResultCode, httpStatusCode)
    }
}
