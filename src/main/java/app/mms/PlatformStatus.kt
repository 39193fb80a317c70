/*
 * Platform result holding a platform code, the raw integer result code and an optional HTTP
 * status, all printed by toString.
 */
package app.mms

import mms.staging.PlatformCode

internal sealed interface PlatformResult

internal data class PlatformStatus(
    val code: PlatformCode,
    val rawResultCode: Int,
    val httpStatusCode: Int?,
) : PlatformResult {
    override fun toString(): String =
        "Platform(code=$code, rawResultCode=$rawResultCode, httpStatusCode=$httpStatusCode)"
}
