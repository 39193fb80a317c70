package mms.staging

/** The result of cleaning a managed staging file. */
sealed interface MmsManagedStagingFileCleanupResult
