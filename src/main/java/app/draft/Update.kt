/*
 * Recovery command carrying an Operation.
 */
package app.draft

data class Update(
    val operation: Operation,
) : RecoveryCommand
