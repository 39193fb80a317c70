/*
 * Failed download outcome carrying its FailureCause, printed as Failed(reason=...).
 */
package mms.staging

internal data class DownloadFailed(
    val reason: FailureCause,
) : DownloadOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
