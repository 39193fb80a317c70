/*
 * Processing outcome wrapping an existing IncomingMmsOperation, one ProcessingOutcome case.
 */
package app.mms

internal sealed interface ProcessingOutcome

internal data class Existing(val operation: IncomingMmsOperation) : ProcessingOutcome
