/*
 * Processing outcome reporting that storage failed, with the persistence error as the reason.
 */
package app.sms

data class PersistenceFailed(val reason: PersistenceError) : ProcessOutcome
