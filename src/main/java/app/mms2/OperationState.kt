package app.mms2

/** Where a draft promotion left its candidate (Published). */
internal sealed interface OperationState
