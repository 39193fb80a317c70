/*
 * Wraps a FailureCause as a CallbackStoreOutcome, carrying the reason a store operation failed.
 */
package mms.staging

data class Failed(val reason: FailureCause) : CallbackStoreOutcome
