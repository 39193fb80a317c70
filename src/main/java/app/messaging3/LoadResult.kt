package app.messaging3

/** A load's result; FailedReason carries the load error. */
interface LoadResult
