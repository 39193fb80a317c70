/*
 * Wraps a CallbackPruneReport, and data class equality compares the report.
 */
package mms.staging

internal data class Pruned(
    val report: CallbackPruneReport,
)
