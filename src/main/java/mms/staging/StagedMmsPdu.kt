/*
 * Records a staged PDU's token, kind and Uri, constructible only inside the module.
 */
package mms.staging

import android.net.Uri

data class StagedMmsPdu internal constructor(
    val token: String,
    val kind: StagingKind,
    val uri: Uri,
) {
    /**
     * Prints the token through OperationToken.describe rather than as the raw string.
     */
    override fun toString(): String = "MmsStagedPdu(token=${OperationToken.describe(token)}, kind=$kind, uri=$uri)"
}
