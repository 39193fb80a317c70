/*
 * Operation result variant that wraps a failed operation's result object.
 */
package app.mms

internal data class Failed2(val result: FailedOperation2) : OperationResult
