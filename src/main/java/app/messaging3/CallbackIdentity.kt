package app.messaging3

/** A callback identity: a lease context ([CompletionFailureEntry]) or a load error (FailedError). */
interface CallbackIdentity
