/*
 * Handle result pairing an operation with an optional notification result; equality needs both to
 * match, and a null result equals only another null.
 */
package app.mms

import app.notification.helpers.NotificationResult

internal class Handled(val operation: MmsOperation, val result: NotificationResult?) : HandleResult {
    override fun toString(): String = "Handled(" +
        "operation=${operation}, " +
        "result=${result})"

    override fun hashCode(): Int {
        // A null result adds 0, so the hash is then just the operation's hash times 31.
        return operation.hashCode() * 31 + (result?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Handled) return false
        if (operation != other.operation) return false
        if (result != other.result) return false
        return true
    }
}
