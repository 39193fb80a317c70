/*
 * Row handle for a quarantined token; its string form shows the token only through
 * OperationToken.describe.
 */
package app.draft

import mms.staging.OperationToken

internal data class QuarantinedToken(val token: String) : JournalRowHandle {
    override fun toString(): String = "Quarantined(token=${OperationToken.describe(token)})"
}
