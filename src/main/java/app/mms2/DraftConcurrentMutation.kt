/*
 * Error value pairing a draft's message id with the operation's name.
 */
package app.mms2

data class DraftConcurrentMutation(val messageId: Long, val operation: String) : DraftError
