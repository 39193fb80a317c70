package app.mms

import mms.staging.PlatformCode

/** A platform failure: its [code], the raw result code and the HTTP status code, if any. */
data class PlatformFailure2(
    val code: PlatformCode,
    val rawResultCode: Int,
    val httpStatusCode: Int?,
) : DownloadFailure {
    /**
     * httpStatusCode prints as the word null when no status code is present.
     */
    override fun toString(): String =
        "Platform(code=$code, rawResultCode=$rawResultCode, httpStatusCode=$httpStatusCode)"
}
