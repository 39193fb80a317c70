/*
 * Recovery command holding an operation that has already been applied.
 */
package app.draft

data class AlreadyApplied(val operation: Operation) : RecoveryCommand
