package app.draft

import mms.staging.PlatformCode

/**
 * Sync marker with platform code, raw result code and optional HTTP status.
 */
data class Platform(
    val code: PlatformCode,
    val rawResultCode: Int,
    val httpStatusCode: Int?,
) : SyncMarker
