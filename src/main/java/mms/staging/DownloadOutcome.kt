package mms.staging

/** The outcome of a staged download. */
internal sealed interface DownloadOutcome
