package app.mms2

/** The MMS provider answered a query with no cursor at all (not with zero rows). */
internal object NullCursorFailure : FailureResult
