/*
 * Unchecked exception carrying a FailureResult; it sets no message or cause.
 */
package app.mms2

class InvalidDraftException(val reason: FailureResult) : RuntimeException()
