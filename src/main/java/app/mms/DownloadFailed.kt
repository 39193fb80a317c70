/*
 * Revision-bound outcome that records a download failure and the earliest retry time in
 * milliseconds.
 */
package app.mms

internal data class DownloadFailed(
    override val expectedRevision: Long,
    val retryNotBeforeMillis: Long,
    val failure: DownloadFailure,
) : RevisionBoundOutcome
