/*
 * Outcome when the requested callback operation differs from the expected one; toString prints it
 * as OwnerMismatch.
 */
package mms.staging

data class OwnerMismatchOutcome(
    val expected: CallbackOperation,
    val requested: CallbackOperation,
) : OutgoingTerminalCallbackOutcome {
    override fun toString(): String =
        "OwnerMismatch(expected=$expected, requested=$requested)"
}
