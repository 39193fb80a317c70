/*
 * Cleanup result for a failure cause; toString uses the short label Failed.
 */
package mms.staging

/** The cleanup failed. */
data class CleanupFailed(val reason: FailureCause) : MmsManagedStagingFileCleanupResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
