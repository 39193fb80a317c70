package app.mms

/**
 * Wraps the operation to be written; it declares no outcome interface.
 */
internal data class Update(val operation: IncomingMmsOperation)
