/*
 * A SubmitOutcomeResult wrapping the staging TransportResult, imported under an alias to avoid the
 * name clash.
 */
package app.draft

import mms.staging.TransportResult as StagingTransportResult

internal data class TransportResult(val result: StagingTransportResult) : SubmitOutcomeResult {
    override fun toString(): String = "Transport(result=$result)"
}
