package app.mms2

/** A retrieved MMS written to the provider: [Persisted] now, or [AlreadyPersisted] before. */
internal sealed interface AlreadyOrPersisted
