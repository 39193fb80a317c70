/*
 * Revision-bound outcome that carries the download failure left waiting for a manual retry.
 */
package app.mms

internal data class AwaitManualRetry(
    override val expectedRevision: Long,
    val failure: DownloadFailure,
) : RevisionBoundOutcome
