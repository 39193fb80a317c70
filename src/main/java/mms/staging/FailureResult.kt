package mms.staging

/** A callback registration's result: ready with its PendingIntent, or rejected. */
interface FailureResult
