package app.mms

/**
 * A change to an incoming MMS operation, computed from the revision it expects to find
 * (BeginDownloadRetry, DownloadFailed, Retrieved, ProtocolResponsePrepared, AwaitManualRetry …).
 */
interface RevisionBoundOutcome {
    val expectedRevision: Long
}
