/*
 * Revision-bound outcome that carries the attempt and the download mode to use for a retried
 * download.
 */
package app.mms

internal data class BeginDownloadRetry(
    override val expectedRevision: Long,
    val attempt: IncomingMmsAttempt,
    val mode: DownloadMode,
) : RevisionBoundOutcome
