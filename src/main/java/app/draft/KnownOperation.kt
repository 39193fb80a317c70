package app.draft

/** A lookup that found [operation]. */
internal data class KnownOperation(val operation: Operation) : OperationLookup
