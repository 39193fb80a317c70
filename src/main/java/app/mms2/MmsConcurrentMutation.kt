/*
 * Failure result pairing a message id with the operation's name.
 */
package app.mms2

data class MmsConcurrentMutation(val messageId: Long, val operation: String) : FailureResult
