package app.mms2

/** What a draft scan found: [OwnedValue] with the owned draft. */
internal sealed interface ScanResult
